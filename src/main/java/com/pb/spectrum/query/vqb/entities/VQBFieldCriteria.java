/*
 * Carries one criteria string and an optional parameter id, both stored as given. Nothing here
 * looks up or checks the id.
 */
package com.pb.spectrum.query.vqb.entities;

import java.io.Serializable;

public class VQBFieldCriteria implements Serializable {

  private String criteriaString;
  /**
   * Left null by both constructors and filled only through setParameterId.
   */
  private String parameterId;

  public VQBFieldCriteria() {}

  public VQBFieldCriteria(String criteriaString) {
    this.criteriaString = criteriaString;
  }

  public String getCriteriaString() {
    return criteriaString;
  }

  public void setCriteriaString(String criteriaString) {
    this.criteriaString = criteriaString;
  }

  public String getParameterId() {
    return parameterId;
  }

  public void setParameterId(String parameterId) {
    this.parameterId = parameterId;
  }
}

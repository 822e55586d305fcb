/*
 * Extends JdbcField with a parentName and is published for JAXB under the XML type name JdbcField.
 */
package com.pb.spectrum.query.vqb.entities;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcField;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "JdbcField")
public class VQBJdbcField extends JdbcField implements Serializable {

  /**
   * Stays null after the no-argument and three-argument constructors.
   */
  private String parentName;

  public VQBJdbcField() {}

  public VQBJdbcField(String name, String type, String jdbcName) {
      super.setName(name);
      super.setJdbcName(jdbcName);
      super.setType(type);
    }

  /**
   * Works like the three-argument form, then also stores tableName as parentName.
   */
  public VQBJdbcField(String name, String type, String jdbcName, String tableName) {
    super.setName(name);
    super.setJdbcName(jdbcName);
    super.setType(type);
    this.parentName = tableName;
  }

  public String getParentName() {
    return parentName;
  }

  public void setParentName(String parentName) {
    this.parentName = parentName;
  }
}

/*
 * Pairs one field name from the left side with one field name from the right side. Both are plain
 * strings stored exactly as given, and nothing here checks or quotes them.
 */
package com.pb.spectrum.query.vqb.entities;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

@JsonTypeName
public class FromJoinOn implements Serializable {
    @Property
    private String leftTableField;

    @Property
    private String rightTableField;

    /**
     * The no-argument constructor leaves both fields null, so each must be set before use.
     */
    public FromJoinOn() {}

    public FromJoinOn(String leftTableField, String rightTableField) {
        this.leftTableField = leftTableField;
        this.rightTableField = rightTableField;
    }

    public String getLeftTableField() {
        return leftTableField;
    }

    public void setLeftTableField(String leftTableField) {
        this.leftTableField = leftTableField;
    }

    public String getRightTableField() {
        return rightTableField;
    }

    public void setRightTableField(String rightTableField) {
        this.rightTableField = rightTableField;
    }
}

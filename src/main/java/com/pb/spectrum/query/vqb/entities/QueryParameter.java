/*
 * Holds one named parameter of a built query as a serializable bean. The no-argument constructor
 * and setters let it be filled field by field when it is read back. The four-argument constructor
 * sets everything except id and operator, which callers set afterwards.
 */
package com.pb.spectrum.query.vqb.entities;

import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * A named parameter of a built query, made for a "?" criteria. The id links it to the criteria's
 * parameterId; tableName is the schema-qualified table of the field.
 */
public class QueryParameter implements Serializable {

    @Property
    private String id;

    @Property
    private String fieldName;

    @Property
    private String tableName;

    /**
     * The name that goes inside the "#{...}" placeholder. In SqlQueryBuilderTest a supplied
     * parameter named customer prints as #{customer}, and generated ones come out as ID1 and ID2.
     */
    @Property
    private String parameterName;

    /**
     * A lower-case type name of the column, such as "integer".
     */
    @Property
    private String dataType;

    /**
     * Sets the comparison printed before the placeholder. GREATERTHAN gives "> #{customer}" in
     * SqlQueryBuilderTest.
     */
    @Property
    private Operator operator;

    public QueryParameter() {}

    /**
     * Leaves id and operator null.
     */
    public QueryParameter(String fieldName, String tableName, String parameterName, String dataType) {
        this.fieldName = fieldName;
        this.tableName = tableName;
        this.parameterName = parameterName;
        this.dataType = dataType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }
}

/*
 * Describes a comparison operator by an id, a display description, the SQL keyword it renders to,
 * and the data type names it may apply to. The OperatorType enum holds one prebuilt Operator per
 * comparison, and each shares one of four static type lists. Several entries map to the same
 * keyword, LIKE or NOT LIKE, so only the id tells MATCHES, CONTAINS, STARTSWITH and ENDSWITH
 * apart.
 */
package com.pb.spectrum.query.vqb.entities;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.iosdk.datasource.Field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonTypeName
public class Operator implements Serializable {

    @Property
    private String id;

    @Property
    private String description;

    private String sqlName;
    private List<String> supportedDataTypes;

    public Operator() {
    }

    public Operator(String id, String description, String sqlName, List<String> supportedDataTypes) {
        this.id = id;
        this.description = description;
        this.sqlName = sqlName;
        this.supportedDataTypes = supportedDataTypes;
    }

    /**
     * The constants are built when OperatorType is first initialized. Creating the first Operator
     * initializes Operator's static lists before that, so the lists passed in are never null.
     */
    public enum OperatorType {
        EQUALS(new Operator("EQUALS", "equals", "=", allFieldTypes)),
        NOTEQUALS(new Operator("NOTEQUALS", "not equals", "<>", allFieldTypes)),
        GREATERTHAN(new Operator("GREATERTHAN", "is greater than", ">", comparableFieldTypes)),
        GREATERTHANANDEQUALS(
                new Operator("GREATERTHANANDEQUALS", "is greater than or equals", ">=", comparableFieldTypes)),
        LESSERTHAN(new Operator("LESSERTHAN", "is less than", "<", comparableFieldTypes)),
        LESSERTHANANDEQUALS(
                new Operator("LESSERTHANANDEQUALS", "is less than or equals", "<=", comparableFieldTypes)),
        BETWEEN(new Operator("BETWEEN", "is between", "BETWEEN", comparableFieldTypes)),
        /**
         * The four pattern operators all render LIKE, and their negations render NOT LIKE. All of
         * them are limited to the "string" type.
         */
        MATCHES(new Operator("MATCHES", "matches", "LIKE", stringFieldType)),
        NOTMATCHES(new Operator("NOTMATCHES", "does not match", "NOT LIKE", stringFieldType)),
        CONTAINS(new Operator("CONTAINS", "contains", "LIKE", stringFieldType)),
        NOTCONTAINS(new Operator("NOTCONTAINS", "does not contain", "NOT LIKE", stringFieldType)),
        STARTSWITH(new Operator("STARTSWITH", "starts with", "LIKE", stringFieldType)),
        NOTSTARTSWITH(new Operator("NOTSTARTSWITH", "does not start with", "NOT LIKE", stringFieldType)),
        ENDSWITH(new Operator("ENDSWITH", "ends with", "LIKE", stringFieldType)),
        NOTENDSWITH(new Operator("NOTENDSWITH", "does not end with", "NOT LIKE", stringFieldType)),
        /**
         * IN and NOT IN accept string plus the numeric types, but no date, time or boolean.
         */
        EXISTSIN(new Operator("EXISTSIN", "exists in", "IN", comparableListFieldTypes)),
        NOTIN(new Operator("NOTIN", "not in", "NOT IN", comparableListFieldTypes));

        /**
         * Each constant holds a single shared Operator whose setters are public. Changing it
         * changes what every later getOperator call returns.
         */
        private Operator operator;

        private OperatorType(Operator operator) {
            this.operator = operator;
        }

        public Operator getOperator() {
            return operator;
        }
    }

    /**
     * The lists are public, static, non-final, mutable ArrayLists filled by an instance
     * initializer. Each Operator keeps a reference to the list rather than a copy, so adding a
     * type here changes supportedDataTypes for every operator built with it. This is the only list
     * that includes boolean.
     */
    public static List<String> allFieldTypes = new ArrayList<String>() {
        {
            add("string");
            add("bigdecimal");
            add("double");
            add("float");
            add("integer");
            add("long");
            add(Field.TYPE_DATE);
            add(Field.TYPE_TIME);
            add(Field.TYPE_DATETIME);
            add("boolean");
        }
    };

    public static List<String> comparableListFieldTypes = new ArrayList<String>() {
        {
            add("string");
            add("long");
            add("integer");
            add("bigdecimal");
            add("double");
            add("float");
        }
    };

    /**
     * These types allow ordering comparisons. String and boolean are excluded.
     */
    public static List<String> comparableFieldTypes = new ArrayList<String>() {
        {
            add("bigdecimal");
            add(Field.TYPE_DATE);
            add(Field.TYPE_DATETIME);
            add("double");
            add("float");
            add("integer");
            add("long");
            add(Field.TYPE_TIME);
        }
    };

    public static List<String> stringFieldType = new ArrayList<String>() {
        {
            add("string");
        }
    };


    public String getSqlName() {
        return sqlName;
    }

    public void setSqlName(String sqlName) {
        this.sqlName = sqlName;
    }

    public List<String> getSupportedDataTypes() {
        return supportedDataTypes;
    }

    public void setSupportedDataTypes(List<String> supportedDataTypes) {
        this.supportedDataTypes = supportedDataTypes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

/*
 * Derives plain and quoted column references from a field name, its table, schema, optional alias
 * and a quote string. Both field-naming methods return the bare field name when no table is set,
 * and both prefer the alias over schema.table as the qualifier. They differ only in wrapping each
 * part in quoteString. The two table-naming methods ignore the alias entirely.
 */
package com.pb.spectrum.query.vqb.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

@JsonTypeName
public class FullyQualifiedField implements Serializable {

    @Property
    private String fieldName;

    @Property
    private String tableName;

    @Property
    private String tableAlias;

    @Property
    private String schemaName;

    @Property
    private String dataType;

    @Property
    private String quoteString;

    public FullyQualifiedField() {}

    public FullyQualifiedField(String quoteString) {
        this.quoteString = quoteString;
    }

    public FullyQualifiedField(String fieldName, String tableName, String tableAlias,
                               String schemaName, String dataType, String quoteString) {
        this.fieldName = fieldName;
        this.tableName = tableName;
        this.tableAlias = tableAlias;
        this.schemaName = schemaName;
        this.dataType = dataType;
        this.quoteString = quoteString;
    }

    @JsonIgnore
    public String getFullyQualifiedFieldName() {

        // Without a table there is no qualifier at all, even if schema or alias are set. For
        // example, field "id" with tableName null gives "id".
        if (tableName == null) {
            return fieldName;
        }

        // An alias wins over schema.table. Example: schema s, table t, field f gives s.t.f, while
        // alias a gives a.f. If schemaName is null and there is no alias, string concatenation
        // yields a literal "null." prefix.
        String qualifier = tableAlias != null ? tableAlias
                : schemaName + "." + tableName;

        return qualifier + "." + fieldName;
    }

    @JsonIgnore
    public String getFullyQualifiedQuotedFieldName() {

        if (tableName == null) {
            return fieldName;
        }

        // A "*" field is left unquoted. With quote " and alias a, field f gives "a"."f". Without
        // an alias it gives "s"."t"."f". A null quoteString would put the word null around each
        // part.
        String quotedFieldName = fieldName.equals("*") ? fieldName : quoteString + fieldName + quoteString;

        String quotedQualifier = tableAlias != null ? quoteString + tableAlias + quoteString
                : quoteString + schemaName + quoteString + "."
                + quoteString + tableName + quoteString;

        return quotedQualifier + "." + quotedFieldName;
    }

    /**
     * Always schema.table and unquoted. A null tableName is not special-cased here.
     */
    @JsonIgnore
    public String getFullyQualifiedTableName() {
        return schemaName + "." + tableName;
    }

    /**
     * Uses the quote passed in rather than the quoteString field, so the caller chooses the
     * quoting.
     */
    @JsonIgnore
    public String getFullyQualifiedQuotedTableName(String quote) {
        return quote + schemaName + quote + "." + quote + tableName + quote;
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

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getQuoteString() {
        return quoteString;
    }

    public void setQuoteString(String quoteString) {
        this.quoteString = quoteString;
    }
}

/*
 * Describes one table by schema, name, optional alias, a fullTablePath kept alongside, and a quote
 * string. From these it derives the plain and quoted schema.table names and the quoted alias.
 * Unlike FullyQualifiedField, these derived getters carry no @JsonIgnore, so with default Jackson
 * settings they are written out as bean properties.
 */
package com.pb.spectrum.query.vqb.entities;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

@JsonTypeName
public class FullyQualifiedTable implements Serializable {

    @Property
    private String tableName;

    @Property
    private String schemaName;

    @Property
    private String tableAlias;

    @Property
    private String fullTablePath;

    @Property
    private String quoteString;

    public FullyQualifiedTable() {

    }

    /**
     * The two constructors take schema and table in opposite order: (schema, table, path) here but
     * (table, schema, path, quote) below. Swapping the arguments silently swaps the names. This
     * form leaves quoteString null.
     */
    public FullyQualifiedTable(String schemaName, String tableName, String fullTablePath) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.fullTablePath = fullTablePath;
    }

    public FullyQualifiedTable(String tableName, String schemaName, String fullTablePath, String quoteString) {
        this.tableName = tableName;
        this.schemaName = schemaName;
        this.fullTablePath = fullTablePath;
        this.quoteString = quoteString;
    }

    public String getQuotedTableAlias() {
        // Returns null when no alias is set, so callers can tell that case apart. Alias a with
        // quote " gives "a".
        String quotedTableAlias = null;

        if (tableAlias != null) {
            quotedTableAlias = quoteString + tableAlias + quoteString;
        }

        return quotedTableAlias;
    }

    /**
     * Always schema-qualified, and the alias is not used. Example: quote ", schema s, table t
     * gives "s"."t". A null quoteString puts the word null around each part.
     */
    public String getFullyQualifiedQuotedTableName() {
        return quoteString + schemaName + quoteString + "." + quoteString + tableName + quoteString;
    }

    public String getFullyQualifiedTableName() {
        return schemaName + "." + tableName;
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

    public String getFullTablePath() {
        return fullTablePath;
    }

    public void setFullTablePath(String fullTablePath) {
        this.fullTablePath = fullTablePath;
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

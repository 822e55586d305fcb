/*
 * Holds the whole definition of one query: the selected fields, a list of from entries such as
 * FromJoin or FromSubquery, select and row-limit choices, the quote string, parameters and error
 * messages. Fields marked @Property form the persisted state. fromClauseTablesList and
 * entityMetadataMap are @JsonIgnore working collections, filled only through their add methods or
 * setters.
 */
package com.pb.spectrum.query.vqb.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VQBConfig implements Serializable {

    @Property
    private List<VQBField> fields;

    @Property
    private List<VQBFrom> from;

    @Property
    private SelectType selectType;

    @Property
    private RowLimitType rowLimitType;

    /**
     * Kept as a String and neither parsed nor validated here. It pairs with rowLimitType, which is
     * TOP or LIMIT.
     */
    @Property
    private String rowLimit;

    @Property
    private List<String> errors;

    @Property
    private String quoteString;

    @Property
    private List<QueryParameter> queryParameters;

    /**
     * Unlike fields and from, these two start as empty collections, so their add methods need no
     * null check. Because they are excluded from JSON, a config read from JSON starts with them
     * empty.
     */
    @JsonIgnore
    private List<FullyQualifiedTable> fromClauseTablesList = new ArrayList<>();

    @JsonIgnore
    private Map<String, List<JdbcField>> entityMetadataMap = new HashMap<>();

    /**
     * selectType stays null until set, and none of these values is assumed as a default.
     */
    public enum SelectType {
        DEFAULT, DISTINCT, ALL
    }

    public enum RowLimitType {TOP, LIMIT}

    public VQBConfig() {
    }

    /**
     * fields and from are created on the first add. So getFields and getFrom return null, not an
     * empty list, for a config that never had one added.
     */
    public void addVqbField(VQBField vqbField) {
        if (fields == null) {
            fields = new ArrayList<>();
        }
        fields.add(vqbField);
    }

    public void addFrom(VQBFrom fromClause) {
        if (from == null) {
            from = new ArrayList<>();
        }
        from.add(fromClause);
    }

    /**
     * Appends without checking for duplicates, so a table added twice appears twice.
     */
    public void addFromClauseTableToList(FullyQualifiedTable fromClauseTable) {
        fromClauseTablesList.add(fromClauseTable);
    }

    /**
     * Keyed by full table name. Adding the same key again replaces the earlier field list.
     */
    public void addToEntityMetadataMap(String fullTableName, List<JdbcField> fields) {
        entityMetadataMap.put(fullTableName, fields);
    }

    public List<VQBField> getFields() {
        return fields;
    }

    public void setFields(List<VQBField> fields) {
        this.fields = fields;
    }

    public List<VQBFrom> getFrom() {
        return from;
    }

    public void setFrom(List<VQBFrom> from) {
        this.from = from;
    }

    public SelectType getSelectType() {
        return selectType;
    }

    public void setSelectType(SelectType selectType) {
        this.selectType = selectType;
    }

    public RowLimitType getRowLimitType() {
        return rowLimitType;
    }

    public void setRowLimitType(RowLimitType rowLimitType) {
        this.rowLimitType = rowLimitType;
    }

    public String getRowLimit() {
        return rowLimit;
    }

    public void setRowLimit(String rowLimit) {
        this.rowLimit = rowLimit;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public String getQuoteString() {
        return quoteString;
    }

    public void setQuoteString(String quoteString) {
        this.quoteString = quoteString;
    }

    public List<FullyQualifiedTable> getFromClauseTablesList() {
        return fromClauseTablesList;
    }

    /**
     * Passing null here, or to setEntityMetadataMap, makes the matching add method throw
     * NullPointerException.
     */
    public void setFromClauseTablesList(List<FullyQualifiedTable> fromClauseTablesList) {
        this.fromClauseTablesList = fromClauseTablesList;
    }

    public Map<String, List<JdbcField>> getEntityMetadataMap() {
        return entityMetadataMap;
    }

    public void setEntityMetadataMap(Map<String, List<JdbcField>> entityMetadataMap) {
        this.entityMetadataMap = entityMetadataMap;
    }

    public List<QueryParameter> getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(List<QueryParameter> queryParameters) {
        this.queryParameters = queryParameters;
    }
}

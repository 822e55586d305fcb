package com.pb.spectrum.query.vqb.entities;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.api.persistence.Property;

/**
 * A single table in FROM. tableName and tableAlias hold the quoted texts that are printed, for
 * example "dbo"."orders" and "o"; tableAlias is null when the table has no alias.
 */
@JsonTypeName
public class FromUnary extends VQBFrom {

    @Property
    private String tableName;

    @Property
    private String tableAlias;

    @Property
    private FullyQualifiedTable fullyQualifiedTable;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public FullyQualifiedTable getFullyQualifiedTable() {
        return fullyQualifiedTable;
    }

    public void setFullyQualifiedTable(FullyQualifiedTable fullyQualifiedTable) {
        this.fullyQualifiedTable = fullyQualifiedTable;
    }
}

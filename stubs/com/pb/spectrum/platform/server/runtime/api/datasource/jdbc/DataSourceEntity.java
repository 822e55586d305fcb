package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.util.List;

/**
 * Stand-in for the host platform's table metadata: its columns in order.
 */
public class DataSourceEntity {

    private final List<JdbcField> fields;

    public DataSourceEntity(List<JdbcField> fields) {
        this.fields = fields;
    }

    public List<JdbcField> getFields() {
        return fields;
    }
}

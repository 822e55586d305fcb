package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

/**
 * Stand-in for the host platform's column: its name, its name in the database and its type name.
 */
public class JdbcField {

    private String name;
    private String jdbcName;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJdbcName() {
        return jdbcName;
    }

    public void setJdbcName(String jdbcName) {
        this.jdbcName = jdbcName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

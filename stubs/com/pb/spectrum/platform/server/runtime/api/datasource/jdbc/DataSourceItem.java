package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

/**
 * Stand-in for the host platform's item of a database's tree: the name is its path, such as
 * /SCHEMA/TYPE/TABLE, the label its own plain name.
 */
public class DataSourceItem {

    private final String name;
    private final String label;

    public DataSourceItem(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}

package com.pb.spectrum.query.jdbc.common;

/**
 * Stand-in for the host platform's item of a connection's tree: the name is its path, the label
 * its plain name, the type its kind.
 */
public class JdbcDataSourceItem {

    private final String name;
    private final String label;
    private final int type;

    public JdbcDataSourceItem(String name, String label, int type) {
        this.name = name;
        this.label = label;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}

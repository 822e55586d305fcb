package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

/**
 * Stand-in for the host platform's named JDBC connection, as configured.
 */
public class DataSourceConnection {

    private final String url;
    private final String user;
    private final String password;

    public DataSourceConnection(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}

package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the host platform's runtime JDBC connection: opens the database that the
 * configured connection names.
 */
public class JdbcDataSourceConnection {

    private final DataSourceConnection connection;

    public JdbcDataSourceConnection(DataSourceConnection connection) {
        this.connection = connection;
    }

    Connection open() throws SQLException {
        return DriverManager.getConnection(connection.getUrl(), connection.getUser(), connection.getPassword());
    }
}

package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;

/**
 * Stand-in for the host platform's converter from a configured connection to a runtime one.
 */
public class JdbcConverterUtils {

    public static JdbcDataSourceConnection convertToRuntime(DataSourceConnection connection) {
        return new JdbcDataSourceConnection(connection);
    }
}

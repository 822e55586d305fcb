package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Stand-in for the host platform's connection configuration. The connections are read from a
 * properties file, NAME.url, NAME.user and NAME.password, at each lookup: stubs/connections.properties,
 * or the file that the system property "connections" names.
 */
public class JdbcDataSourceConfigurationProvider {

    public DataSourceConnection getConnectionByName(String name) throws DataSourceConfigurationException {

        String file = System.getProperty("connections", "stubs/connections.properties");
        Properties connections = new Properties();

        try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
            connections.load(reader);
        } catch (IOException e) {
            throw new DataSourceConfigurationException("Cannot read the connections in " + file, e);
        }

        String url = connections.getProperty(name + ".url");
        if (url == null) {
            return null;
        }
        return new DataSourceConnection(url, connections.getProperty(name + ".user"), connections.getProperty(name + ".password"));
    }
}

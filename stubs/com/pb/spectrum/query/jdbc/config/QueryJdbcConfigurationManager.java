package com.pb.spectrum.query.jdbc.config;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcConverterUtils;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimeProvider;
import com.pb.spectrum.query.jdbc.common.JdbcDataSourceItem;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in for the host platform's manager of a named connection's tree, read through the two
 * providers. It is asked for the schemas alone (path ""), so every item is typed as a schema.
 */
public class QueryJdbcConfigurationManager {

    private static final int SCHEMA = 3;

    private final JdbcDataSourceConfigurationProvider configurationProvider;
    private final JdbcDataSourceRuntimeProvider runtimeProvider;

    public QueryJdbcConfigurationManager(JdbcDataSourceConfigurationProvider configurationProvider,
                                         JdbcDataSourceRuntimeProvider runtimeProvider) {
        this.configurationProvider = configurationProvider;
        this.runtimeProvider = runtimeProvider;
    }

    public Set<JdbcDataSourceItem> getDataSourceItems(String connectionName, String path, String filter)
            throws DataSourceConfigurationException, DataSourceRuntimeException {

        return runtimeProvider.findDataSourceItems(
                        JdbcConverterUtils.convertToRuntime(configurationProvider.getConnectionByName(connectionName)), path, filter, 0)
                .stream()
                .map(item -> new JdbcDataSourceItem(item.getName(), item.getLabel(), SCHEMA))
                .collect(Collectors.toSet());
    }
}

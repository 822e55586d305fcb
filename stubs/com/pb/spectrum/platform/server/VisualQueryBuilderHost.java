package com.pb.spectrum.platform.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimeProvider;
import com.pb.spectrum.query.jdbc.config.QueryJdbcConfigurationManager;
import com.pb.spectrum.query.vqb.SqlQueryBuilder;
import com.pb.spectrum.query.vqb.SqlQueryIdentiferResolver;
import com.pb.spectrum.query.vqb.SqlQueryParser;
import com.pb.spectrum.query.vqb.VisualQueryBuilderManager;
import com.pb.spectrum.query.vqb.VisualQueryBuilderManagerImpl;
import com.pb.spectrum.query.vqb.ws.VisualQueryBuilderJAXRSService;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Stand-in for the host platform that loads this plug-in: it creates the beans, wires them
 * through their setters as the platform's container does, and serves the resource as JSON over
 * HTTP at http://localhost:8080/ (the system property "port" changes the port) until stopped.
 */
public class VisualQueryBuilderHost {

    public static VisualQueryBuilderManager createManager() {

        JdbcDataSourceConfigurationProvider configurationProvider = new JdbcDataSourceConfigurationProvider();
        JdbcDataSourceRuntimeProvider runtimeProvider = new JdbcDataSourceRuntimeProvider();

        SqlQueryIdentiferResolver resolver = new SqlQueryIdentiferResolver();
        resolver.setJdbcDataSourceConfigurationProvider(configurationProvider);
        resolver.setJdbcDataSourceRuntimeProvider(runtimeProvider);
        resolver.setQueryJdbcConfigurationManager(new QueryJdbcConfigurationManager(configurationProvider, runtimeProvider));

        SqlQueryParser parser = new SqlQueryParser();
        parser.setSqlQueryIdentiferResolver(resolver);

        VisualQueryBuilderManagerImpl manager = new VisualQueryBuilderManagerImpl();
        manager.setSqlQueryParser(parser);
        manager.setSqlQueryBuilder(new SqlQueryBuilder());
        manager.setSqlQueryIdentiferResolver(resolver);
        return manager;
    }

    /**
     * Properties that are only computed getters, such as a table's quoted alias, come back in the
     * JSON that the screen posts; they are passed over rather than refused.
     */
    public static HttpServer start(URI baseUri, VisualQueryBuilderManager manager) {

        VisualQueryBuilderJAXRSService service = new VisualQueryBuilderJAXRSService();
        service.setVisualQueryBuilderManager(manager);

        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        ResourceConfig config = new ResourceConfig()
                .register(service)
                .register(new ContextResolver<ObjectMapper>() {
                    @Override
                    public ObjectMapper getContext(Class<?> type) {
                        return objectMapper;
                    }
                });
        return JdkHttpServerFactory.createHttpServer(baseUri, config);
    }

    public static void main(String[] args) throws InterruptedException {

        URI baseUri = URI.create("http://localhost:" + System.getProperty("port", "8080") + "/");
        start(baseUri, createManager());
        System.out.println("Serving " + baseUri + "sqlquery/parse/{connectionName} and " + baseUri + "sqlquery/build");
        Thread.currentThread().join();
    }
}

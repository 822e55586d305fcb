/*
 * Runs the HTTP resource end to end on one server, shared by the whole class. SQL is posted as
 * plain text to parse/{connectionName}, and the returned JSON is posted unchanged to build.
 * Configuration errors must come back as status 409 with a plain-text message.
 */
package com.pb.spectrum.query.vqb.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.VisualQueryBuilderHost;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VisualQueryBuilderJAXRSServiceTest {

    private static HttpServer server;
    private static URI baseUri;

    @BeforeAll
    static void start() {
        // Port 0 lets the system pick a free port. The real port is read back from the server to
        // form the base URI.
        server = VisualQueryBuilderHost.start(URI.create("http://localhost:0/"), VisualQueryBuilderHost.createManager());
        // The trailing slash makes later relative paths resolve below sqlquery/.
        baseUri = URI.create("http://localhost:" + server.getAddress().getPort() + "/sqlquery/");
    }

    @AfterAll
    static void stop() {
        // A zero delay stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Builds a new client for each request. The path is resolved against baseUri, so it must not
     * start with a slash.
     */
    private static HttpResponse<String> post(String path, String contentType, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(baseUri.resolve(path))
                .header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void buildsWhatParseReturned() throws Exception {
        HttpResponse<String> parsed = post("parse/test", "text/plain",
                "SELECT c.name AS CustName FROM customers c INNER JOIN orders o ON c.id = o.customer_id WHERE o.amount > 5");
        assertEquals(200, parsed.statusCode());

        // Posting parse's JSON unchanged to build shows that the JSON reads back into the config,
        // including the join item in FROM.
        HttpResponse<String> built = post("build", "application/json", parsed.body());
        assertEquals(200, built.statusCode());

        JsonNode query = new ObjectMapper().readTree(built.body());
        assertEquals("Select \"c\".\"NAME\" As CustName From \"PUBLIC\".\"CUSTOMERS\" \"c\" Inner Join \"PUBLIC\".\"ORDERS\" \"o\""
                + " On \"c\".\"ID\" = \"o\".\"CUSTOMER_ID\" Where \"o\".\"AMOUNT\" > 5", query.get("sql").asText());
        // The key must be present as an empty array, since the query has no "?" criteria. A
        // missing key would make get return null and fail here.
        assertTrue(query.get("queryParameters").isEmpty());
    }

    @Test
    void answersConfigurationErrorsWithTheirStatus() throws Exception {
        HttpResponse<String> response = post("parse/test", "text/plain", "SELECT id FROM nosuch");

        // The configuration exception is answered with 409, and its message is the whole body.
        assertEquals(409, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElseThrow().startsWith("text/plain"));
        assertEquals("Table not found in database- nosuch", response.body());
    }
}

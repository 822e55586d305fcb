/*
 * Checks that building SQL from a parsed or hand-edited config gives quoted, schema-qualified SQL
 * with capitalized keywords, and that "?" criteria become "#{name}" placeholders with matching
 * parameter entries. Each test parses through the shared manager against the connection named
 * "test", may change the config, then builds it and compares the SQL text exactly.
 */
package com.pb.spectrum.query.vqb;

import static com.pb.spectrum.query.vqb.SqlQueryParserTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pb.spectrum.platform.server.VisualQueryBuilderHost;
import com.pb.spectrum.query.vqb.entities.FromSubquery;
import com.pb.spectrum.query.vqb.entities.Operator;
import com.pb.spectrum.query.vqb.entities.Query;
import com.pb.spectrum.query.vqb.entities.QueryParameter;
import com.pb.spectrum.query.vqb.entities.VQBConfig;
import com.pb.spectrum.query.vqb.entities.VQBField;
import com.pb.spectrum.query.vqb.entities.VQBFieldCriteria;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlQueryBuilderTest {

    private final VisualQueryBuilderManager manager = VisualQueryBuilderHost.createManager();

    /**
     * Parses and then builds, so a test reads as a round trip; the result is compared character
     * for character, so spacing such as the two spaces before LIMIT counts.
     */
    private String rebuild(String sql) throws VisualQueryBuilderConfigurationException {
        return manager.build(manager.parse(sql, "test")).getSql();
    }

    /**
     * A "?" criterion carries only a parameter id. The builder looks that id up in the config's
     * query parameters; ids with no match get a generated parameter, as the test below shows.
     */
    private static VQBFieldCriteria parameterCriteria(String parameterId) {
        VQBFieldCriteria criteria = new VQBFieldCriteria("?");
        criteria.setParameterId(parameterId);
        return criteria;
    }

    @Test
    void buildsSqlFromParsedConfig() throws Exception {
        // Unqualified tables resolve to the PUBLIC schema, and identifiers are uppercased and
        // quoted. Each OR starts a new parenthesized group whose conditions are joined by And.
        // ORDER BY c.name comes back as the alias CustName.
        assertEquals("Select \"c\".\"NAME\" As CustName, COUNT(\"o\".\"ID\") As n"
                        + " From \"PUBLIC\".\"CUSTOMERS\" \"c\" Inner Join \"PUBLIC\".\"ORDERS\" \"o\" On \"c\".\"ID\" = \"o\".\"CUSTOMER_ID\""
                        + " Where (\"c\".\"CITY\" = 'Paris' And \"o\".\"SHIPPED\" = TRUE) Or (\"c\".\"ID\" > 3)"
                        + " Group By \"c\".\"NAME\" Having COUNT(\"o\".\"ID\") > 1 Order By n Desc, CustName  LIMIT 10",
                rebuild("SELECT c.name AS CustName, COUNT(o.id) AS n FROM customers c INNER JOIN orders o ON c.id = o.customer_id"
                        + " WHERE c.city = 'Paris' AND o.shipped = TRUE OR c.id > 3 GROUP BY c.name HAVING COUNT(o.id) > 1"
                        + " ORDER BY n DESC, c.name LIMIT 10"));
    }

    @Test
    void buildsSelectTypesTopAndSubqueries() throws Exception {
        // The parser stores the row limit as "10 percent", so PERCENT is written back in
        // lowercase, while the unqualified column gets the full table path.
        assertEquals("Select DISTINCT TOP 10 percent \"PUBLIC\".\"CUSTOMERS\".\"NAME\" As CustName From \"PUBLIC\".\"CUSTOMERS\""
                        + " Where \"PUBLIC\".\"CUSTOMERS\".\"NAME\" = 'Bob'",
                rebuild("SELECT DISTINCT TOP 10 PERCENT Name AS CustName FROM customers WHERE Name = 'Bob'"));
        assertEquals("Select ALL \"PUBLIC\".\"CUSTOMERS\".\"NAME\" From \"PUBLIC\".\"CUSTOMERS\"",
                rebuild("SELECT ALL name FROM customers"));
        // The FROM subquery is rebuilt as nested SQL and keeps its alias.
        assertEquals("Select * From (Select \"PUBLIC\".\"CUSTOMERS\".\"NAME\" From \"PUBLIC\".\"CUSTOMERS\") As s",
                rebuild("SELECT * FROM (SELECT name FROM customers) AS s"));
    }

    @Test
    void namesParametersForQuestionMarkCriteria() throws Exception {
        VQBConfig config = manager.parse("SELECT id, customer_id FROM orders", "test");
        VQBField id = field(config, "\"PUBLIC\".\"ORDERS\".\"ID\"");
        // Two criteria rows on ID become two OR groups, and the first row also carries the
        // CUSTOMER_ID criterion, so those two are ANDed.
        id.setCriterias(List.of(parameterCriteria("p1"), parameterCriteria("p2")));
        field(config, "\"PUBLIC\".\"ORDERS\".\"CUSTOMER_ID\"").setCriterias(List.of(parameterCriteria("given")));

        // The matched parameter supplies both the placeholder name "customer" and the GREATERTHAN
        // operator, which is why its condition uses ">" instead of "=".
        QueryParameter given = new QueryParameter("CUSTOMER_ID", "PUBLIC.ORDERS", "customer", "integer");
        given.setId("given");
        given.setOperator(Operator.OperatorType.GREATERTHAN.getOperator());
        // Only "given" is listed, so p1 and p2 get generated parameters named from the column plus
        // a counter: ID1 and ID2.
        config.setQueryParameters(new ArrayList<>(List.of(given)));

        Query query = manager.build(config);

        assertEquals("Select \"PUBLIC\".\"ORDERS\".\"ID\", \"PUBLIC\".\"ORDERS\".\"CUSTOMER_ID\" From \"PUBLIC\".\"ORDERS\""
                + " Where (\"PUBLIC\".\"ORDERS\".\"ID\" = #{ID1} And \"PUBLIC\".\"ORDERS\".\"CUSTOMER_ID\" > #{customer})"
                + " Or (\"PUBLIC\".\"ORDERS\".\"ID\" = #{ID2})", query.getSql());

        List<QueryParameter> parameters = query.getQueryParameters();
        // Parameters come out in the order their placeholders appear in the SQL: p1, given, p2.
        // The generated ones take the table name and data type from their field, and the matched
        // one is the same instance that was passed in.
        assertEquals(3, parameters.size());
        assertEquals("p1", parameters.get(0).getId());
        assertEquals("PUBLIC.ORDERS", parameters.get(0).getTableName());
        assertEquals("integer", parameters.get(0).getDataType());
        assertSame(given, parameters.get(1));
        assertEquals("p2", parameters.get(2).getId());

        // The criterion sits on the subquery's own config, which is given an empty parameter list.
        // Its generated parameter CITY1 still ends up first in the outer Query's list.
        VQBConfig outer = manager.parse("SELECT * FROM (SELECT city FROM customers) AS s", "test");
        VQBConfig inner = ((FromSubquery) outer.getFrom().get(0)).getSubqueryConfig();
        inner.getFields().get(0).setCriterias(List.of(parameterCriteria("in")));
        inner.setQueryParameters(List.of());
        Query subquery = manager.build(outer);
        assertEquals("Select * From (Select \"PUBLIC\".\"CUSTOMERS\".\"CITY\" From \"PUBLIC\".\"CUSTOMERS\""
                + " Where \"PUBLIC\".\"CUSTOMERS\".\"CITY\" = #{CITY1}) As s", subquery.getSql());
        assertEquals("in", subquery.getQueryParameters().get(0).getId());
    }
}

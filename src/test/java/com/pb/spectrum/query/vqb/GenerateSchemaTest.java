/*
 * Checks the output schema that generateSchema reports for a query run against the "test"
 * connection. Each column comes back with its output name, a type name and its parent table. Star
 * selections are expanded into the table's own columns. Aliased and computed columns are named
 * differently from plain ones. A query with no FROM clause is refused.
 */
package com.pb.spectrum.query.vqb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pb.spectrum.platform.server.VisualQueryBuilderHost;
import com.pb.spectrum.query.vqb.entities.VQBJdbcField;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GenerateSchemaTest {

    private final VisualQueryBuilderManager manager = VisualQueryBuilderHost.createManager();

    /**
     * Flattens each field to "name type parent", so a whole schema compares in one assertion. A
     * missing parent prints as "null".
     */
    private List<String> schema(String sql) throws VisualQueryBuilderConfigurationException {
        return manager.generateSchema(sql, "test").stream()
                .map(field -> field.getName() + " " + field.getType() + " " + field.getParentName())
                .collect(Collectors.toList());
    }

    @Test
    void listsTheOutputColumns() throws Exception {
        List<VQBJdbcField> fields = manager.generateSchema("SELECT c.*, COUNT(o.id) AS n FROM customers c"
                + " INNER JOIN orders o ON c.id = o.customer_id GROUP BY c.id, c.name, c.city, c.born", "test");

        // c.* expands to the four CUSTOMERS columns in upper case. The alias n keeps the case it
        // was written in.
        assertEquals(List.of("ID", "NAME", "CITY", "BORN", "n"), fields.stream().map(VQBJdbcField::getName).collect(Collectors.toList()));
        assertEquals("PUBLIC.CUSTOMERS", fields.get(0).getParentName());
        assertEquals("integer", fields.get(0).getType());
        // The COUNT column is reported as "string", not as a numeric type.
        assertEquals("string", fields.get(4).getType());
        // The JDBC name keeps the whole aggregate expression, with each identifier quoted and
        // upper-cased.
        assertEquals("COUNT(\"o\".\"ID\")", fields.get(4).getJdbcName());
    }

    @Test
    void typesAndNamesEachKindOfColumn() throws Exception {
        assertEquals(List.of("ID integer PUBLIC.CUSTOMERS", "NAME string PUBLIC.CUSTOMERS", "CITY string PUBLIC.CUSTOMERS",
                        "BORN date PUBLIC.CUSTOMERS", "ORDER_NO long SALES.ORDERS", "REGION string SALES.ORDERS", "TOTAL double SALES.ORDERS"),
                schema("SELECT * FROM customers, SALES.orders"));

        // The unqualified orders resolves to PUBLIC.ORDERS, while SALES.orders keeps SALES. An
        // aliased plain column takes the alias as its name but keeps its type and parent. An
        // aggregate without an alias is named by its printed text. Aggregates and functions both
        // have a null parent.
        assertEquals(List.of("ORDER_NO long SALES.ORDERS", "REGION string SALES.ORDERS", "TOTAL double SALES.ORDERS",
                        "a bigdecimal PUBLIC.ORDERS", "SUM(Distinct \"o\".\"AMOUNT\") string null", "up string null",
                        "shipped boolean PUBLIC.ORDERS", "ORDERED_AT datetime PUBLIC.ORDERS"),
                schema("SELECT s.*, o.amount AS a, SUM(DISTINCT o.amount), UPPER(c.name) AS up, o.shipped AS shipped, o.ordered_at"
                        + " FROM SALES.orders s, orders o, customers c"));

        // A FROM clause is required even when the select list names no table.
        assertEquals("From clause is required in the sql query for schema generation",
                assertThrows(VisualQueryBuilderConfigurationException.class, () -> schema("SELECT UPPER('a') AS x")).getMessage());
    }
}

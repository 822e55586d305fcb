/*
 * Exercises parsing SQL text into a VQBConfig grid against the connection named "test". The tests
 * cover table resolution, the select list, select type and row limit, WHERE and HAVING mapped to
 * per-field criteria rows, grouping and sorting, joins, subqueries, and the exact error messages.
 * The static field helper is also used by the builder test to find a field by its quoted name.
 */
package com.pb.spectrum.query.vqb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.VisualQueryBuilderHost;
import com.pb.spectrum.query.vqb.entities.FromJoin;
import com.pb.spectrum.query.vqb.entities.FromSubquery;
import com.pb.spectrum.query.vqb.entities.FromUnary;
import com.pb.spectrum.query.vqb.entities.FullyQualifiedTable;
import com.pb.spectrum.query.vqb.entities.VQBConfig;
import com.pb.spectrum.query.vqb.entities.VQBField;
import com.pb.spectrum.query.vqb.entities.VQBFieldCriteria;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SqlQueryParserTest {

    private final VisualQueryBuilderManager manager = VisualQueryBuilderHost.createManager();

    private VQBConfig parse(String sql) throws VisualQueryBuilderConfigurationException {
        return manager.parse(sql, "test");
    }

    /**
     * Matches on the exact field name, quotes and alias prefix included. If no field matches,
     * orElseThrow fails the test with NoSuchElementException.
     */
    static VQBField field(VQBConfig config, String fieldName) {
        return config.getFields().stream().filter(field -> field.getFieldName().equals(fieldName)).findFirst().orElseThrow();
    }

    /**
     * Returns one string per criteria row for the field; a row with no condition on that field
     * shows as "".
     */
    private static List<String> criterias(VQBConfig config, String fieldName) {
        return field(config, fieldName).getCriterias().stream().map(VQBFieldCriteria::getCriteriaString).collect(Collectors.toList());
    }

    /**
     * Casts the first FROM item, so use it only when the query's FROM starts with a plain table.
     */
    private static FullyQualifiedTable table(VQBConfig config) {
        return ((FromUnary) config.getFrom().get(0)).getFullyQualifiedTable();
    }

    /**
     * Asserts that parsing fails with the configuration exception and returns its message, which
     * the tests compare verbatim.
     */
    private String message(String sql, String connectionName) {
        return assertThrows(VisualQueryBuilderConfigurationException.class, () -> manager.parse(sql, connectionName)).getMessage();
    }

    @Test
    void parsesQueryIntoGrid() throws Exception {
        // With a table alias, field names use the alias ("c") instead of the schema path; the
        // column is uppercased, while the alias keeps its case.
        VQBConfig config = parse("SELECT c.name AS CustName FROM customers c WHERE c.city = 'Paris' ORDER BY c.name DESC LIMIT 10");

        assertEquals("\"", config.getQuoteString());
        FromUnary from = (FromUnary) config.getFrom().get(0);
        assertEquals("\"PUBLIC\".\"CUSTOMERS\"", from.getTableName());
        assertEquals("\"c\"", from.getTableAlias());

        VQBField name = field(config, "\"c\".\"NAME\"");
        assertTrue(name.isSelected());
        assertEquals("CustName", name.getAlias());
        assertEquals("string", name.getFullyQualifiedField().getDataType());
        assertEquals("Descending", name.getSortType());

        // A column used only in WHERE still gets a grid row, unselected, with its condition under
        // "For values".
        VQBField city = field(config, "\"c\".\"CITY\"");
        assertFalse(city.isSelected());
        assertEquals("For values", city.getCriteriaFor());
        assertEquals(List.of("= 'Paris'"), criterias(config, "\"c\".\"CITY\""));

        assertEquals(VQBConfig.RowLimitType.LIMIT, config.getRowLimitType());
        assertEquals("10", config.getRowLimit());
    }

    @Test
    void resolvesTablesAgainstTheConnection() throws Exception {
        // An explicit schema is kept, and the table path has the form /schema/BASE TABLE/table.
        FullyQualifiedTable qualified = table(parse("SELECT * FROM SALES.orders"));
        assertEquals("SALES.ORDERS", qualified.getFullyQualifiedTableName());
        assertEquals("/SALES/BASE TABLE/ORDERS", qualified.getFullTablePath());

        // ORDERS stands in PUBLIC and SALES: the first schema by name wins.
        assertEquals("PUBLIC.ORDERS", table(parse("SELECT * FROM orders")).getFullyQualifiedTableName());

        // Unlike FromUnary.getTableAlias, which returns "\"o\"", the alias on the resolved table
        // has no quotes.
        assertEquals("o", table(parse("SELECT o.id FROM orders o")).getTableAlias());

        // Bracket and backtick quoting are both accepted and end up as the same double-quoted
        // name.
        assertEquals("\"PUBLIC\".\"CUSTOMERS\".\"NAME\"", parse("SELECT [name] FROM [customers]").getFields().get(0).getFieldName());
        assertEquals("\"PUBLIC\".\"CUSTOMERS\".\"NAME\"", parse("SELECT `name` FROM `customers`").getFields().get(0).getFieldName());
    }

    @Test
    void parsesTheSelectList() throws Exception {
        // A bare star is not tied to any table, so its table name is null.
        VQBField star = parse("SELECT * FROM customers").getFields().get(0);
        assertEquals("*", star.getFieldName());
        assertNull(star.getFullyQualifiedField().getTableName());

        // Each select item maps differently. o.* keeps its table. COUNT(*) becomes field "*" with
        // an aggregate and "For groups". SUM(DISTINCT ...) gives the aggregate "SUM Distinct". A
        // non-aggregate function keeps its raw text as the field name and is flagged as a
        // function.
        List<VQBField> fields = parse("SELECT o.*, COUNT(*), SUM(DISTINCT o.amount) AS total, UPPER(c.name) AS up"
                + " FROM customers c, orders o").getFields();

        assertEquals("\"o\".*", fields.get(0).getFieldName());
        assertEquals("ORDERS", fields.get(0).getFullyQualifiedField().getTableName());

        assertEquals("*", fields.get(1).getFieldName());
        assertEquals("COUNT", fields.get(1).getAggregate());
        assertEquals("For groups", fields.get(1).getCriteriaFor());

        assertEquals("\"o\".\"AMOUNT\"", fields.get(2).getFieldName());
        assertEquals("SUM Distinct", fields.get(2).getAggregate());
        assertEquals("total", fields.get(2).getAlias());

        assertEquals("UPPER(c.name)", fields.get(3).getFieldName());
        assertTrue(fields.get(3).isFunction());
        assertEquals("up", fields.get(3).getAlias());
    }

    @Test
    void readsSelectTypeAndRowLimit() throws Exception {
        assertEquals(VQBConfig.SelectType.DISTINCT, parse("SELECT DISTINCT name FROM customers").getSelectType());
        assertEquals(VQBConfig.SelectType.ALL, parse("SELECT ALL name FROM customers").getSelectType());
        assertEquals(VQBConfig.SelectType.DEFAULT, parse("SELECT name FROM customers").getSelectType());

        // "TOP 5" is consumed as the row limit, not read as a field, so one field remains.
        VQBConfig top = parse("SELECT TOP 5 name FROM customers");
        assertEquals(VQBConfig.RowLimitType.TOP, top.getRowLimitType());
        assertEquals("5", top.getRowLimit());
        assertEquals(1, top.getFields().size());
        assertEquals("10 percent", parse("SELECT TOP 10 PERCENT name FROM customers").getRowLimit());

        // An alias that merely contains "top" is not mistaken for TOP, so the row-limit type stays
        // null.
        VQBConfig laptop = parse("SELECT name AS laptop FROM customers");
        assertNull(laptop.getRowLimitType());
        assertEquals("laptop", laptop.getFields().get(0).getAlias());
    }

    @Test
    void mapsWhereIntoTheCriteriaGrid() throws Exception {
        String id = "\"PUBLIC\".\"CUSTOMERS\".\"ID\"", name = "\"PUBLIC\".\"CUSTOMERS\".\"NAME\"", city = "\"PUBLIC\".\"CUSTOMERS\".\"CITY\"";

        // ANDed conditions on one field merge into a single criteria string joined by " And ".
        VQBConfig and = parse("SELECT id FROM customers WHERE id > 1 AND id < 5 AND name = 'x'");
        assertEquals(List.of("> 1 And < 5"), criterias(and, id));
        assertEquals(List.of("= 'x'"), criterias(and, name));

        // OR starts a new row: id goes in row 1, and name and city in row 2, so both show "" for
        // row 1.
        VQBConfig or = parse("SELECT id FROM customers WHERE id = 1 OR name = 'x' AND city = 'y'");
        assertEquals(List.of("= 1"), criterias(or, id));
        assertEquals(List.of("", "= 'x'"), criterias(or, name));
        assertEquals(List.of("", "= 'y'"), criterias(or, city));

        // NOT before a condition stays as "NOT" while NOT LIKE becomes "Not Like". The BETWEEN and
        // IS NULL on born merge into one string, so BETWEEN's own And reads the same as the
        // joining And. born is not selected but still gets a field.
        VQBConfig operators = parse("SELECT id FROM customers WHERE NOT id = 1 AND name NOT LIKE 'a%' AND city IN ('a', 'b')"
                + " AND born BETWEEN '2000-01-01' AND '2001-01-01' AND born IS NULL");
        assertEquals(List.of("NOT = 1"), criterias(operators, id));
        assertEquals(List.of("Not Like 'a%'"), criterias(operators, name));
        assertEquals(List.of("In ('a', 'b')"), criterias(operators, city));
        assertEquals(List.of("Between '2000-01-01' And '2001-01-01' And Is Null"), criterias(operators, "\"PUBLIC\".\"CUSTOMERS\".\"BORN\""));

        // An IN subquery is kept as raw text within the criterion, not parsed into a nested
        // config.
        assertEquals(List.of("In (SELECT customer_id FROM orders)"),
                criterias(parse("SELECT id FROM customers WHERE id IN (SELECT customer_id FROM orders)"), id));

        // A parenthesized OR group inside an AND stays one criteria string on city instead of
        // splitting into rows.
        VQBConfig nested = parse("SELECT id FROM customers WHERE id > 1 AND (NOT city = 'a' OR city = 'b')");
        assertTrue(criterias(nested, city).get(0).startsWith("NOT = 'a' OR"));

        // A bare column with no operator is rejected, and so is NOT over a group that spans two
        // columns; the second message shows the expression re-rendered with extra parentheses.
        assertEquals("Invalid criteria in sql for: id", message("SELECT id FROM customers WHERE id", "test"));
        assertEquals("Invalid criteria in sql for: NOT ((city = 'Paris') AND (id > 1))",
                message("SELECT id FROM customers WHERE NOT (city = 'Paris' AND id > 1)", "test"));
    }

    @Test
    void parsesGroupingHavingAndSorting() throws Exception {
        // HAVING COUNT(c.id) lands on the field named after c.ID, and ORDER BY n resolves the
        // alias to that same field. Sort orders follow ORDER BY position, so n is "1" and c.name
        // is "2".
        VQBConfig config = parse("SELECT c.name, COUNT(c.id) AS n FROM customers c GROUP BY c.name HAVING COUNT(c.id) > 2"
                + " ORDER BY n DESC, c.name");

        VQBField name = field(config, "\"c\".\"NAME\"");
        assertTrue(name.isGrouping());
        assertEquals("For groups", name.getCriteriaFor());
        assertEquals("2", name.getSortOrder());
        assertEquals("Ascending", name.getSortType());

        VQBField count = field(config, "\"c\".\"ID\"");
        assertEquals(List.of("> 2"), criterias(config, "\"c\".\"ID\""));
        assertEquals("1", count.getSortOrder());
        assertEquals("Descending", count.getSortType());
        // Repeating an expression in HAVING or ORDER BY reuses its field instead of adding a new
        // one.
        assertEquals(2, config.getFields().size());

        // COUNT(*) in HAVING and in ORDER BY both match the single "*" field, so again only two
        // fields result.
        VQBConfig counted = parse("SELECT city, COUNT(*) AS n FROM customers GROUP BY city HAVING COUNT(*) > 1 ORDER BY COUNT(*) DESC");
        assertEquals(List.of("> 1"), criterias(counted, "*"));
        assertEquals("Descending", field(counted, "*").getSortType());
        assertEquals(2, counted.getFields().size());
    }

    @Test
    void parsesJoinsAndSubqueries() throws Exception {
        // Two ON conditions joined by AND become two entries in getInnerJoinOn, in source order.
        FromJoin join = (FromJoin) parse("SELECT c.id FROM customers c INNER JOIN orders o ON c.id = o.customer_id AND c.id = o.id")
                .getFrom().get(0);
        assertEquals("\"c\"", ((FromUnary) join.getLeftClause()).getTableAlias());
        assertEquals("\"o\"", ((FromUnary) join.getRightClause()).getTableAlias());
        assertEquals("\"c\".\"ID\"", join.getInnerJoinOn().get(0).getLeftTableField());
        assertEquals("\"o\".\"CUSTOMER_ID\"", join.getInnerJoinOn().get(0).getRightTableField());
        assertEquals("\"o\".\"ID\"", join.getInnerJoinOn().get(1).getRightTableField());

        // The subquery alias comes back unquoted, and the inner SELECT is parsed into its own
        // config.
        FromSubquery subquery = (FromSubquery) parse("SELECT * FROM (SELECT name FROM customers) AS s").getFrom().get(0);
        assertEquals("s", subquery.getSubqueryAlias());
        assertEquals("\"PUBLIC\".\"CUSTOMERS\".\"NAME\"", subquery.getSubqueryConfig().getFields().get(0).getFieldName());
    }

    @Test
    void reportsErrors() {
        // A misspelled keyword is only checked for "Parsing error"; every other message is
        // compared exactly. The connection names "nope" and "refused" are expected to give the
        // not-found and connection-failure messages.
        assertTrue(message("SELEC id FROM customers", "test").contains("Parsing error"));
        assertEquals("Table not found in database- nosuch", message("SELECT id FROM nosuch", "test"));
        assertEquals("Invalid column name - nosuch", message("SELECT nosuch FROM customers", "test"));
        assertEquals("The multi-part identifier x.id could not be bound", message("SELECT x.id FROM customers c", "test"));
        assertEquals("No connnection found with name nope", message("SELECT id FROM customers", "nope"));
        assertEquals("Error connecting to datasource - refused. Please test this datasource connection.",
                message("SELECT id FROM customers", "refused"));
    }
}

package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.iosdk.datasource.Field;

import java.net.ConnectException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Stand-in for the host platform's runtime provider: reads a database through JDBC's
 * DatabaseMetaData. Its tree is /SCHEMA, /SCHEMA/TYPE and /SCHEMA/TYPE/TABLE, where TYPE is a
 * table type such as TABLE or VIEW.
 */
public class JdbcDataSourceRuntimeProvider {

    public String getQuoteIdentifier(JdbcDataSourceConnection connection) throws DataSourceRuntimeException {

        try (Connection jdbc = connection.open()) {
            return jdbc.getMetaData().getIdentifierQuoteString();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * The items one level under path whose label is name, both ignoring case; an empty name takes
     * them all. The options are not read here.
     */
    public Set<DataSourceItem> findDataSourceItems(JdbcDataSourceConnection connection, String path, String name, int options)
            throws DataSourceRuntimeException {

        String[] parentPath = StringUtils.split(path, '/');
        Map<String, DataSourceItem> items = new LinkedHashMap<>();

        try (Connection jdbc = connection.open();
             ResultSet tables = jdbc.getMetaData().getTables(null, null, null, null)) {
            while (tables.next()) {
                String[] tablePath = {tables.getString("TABLE_SCHEM"), tables.getString("TABLE_TYPE"), tables.getString("TABLE_NAME")};
                String label = tablePath[parentPath.length];

                if (Arrays.equals(parentPath, Arrays.copyOf(tablePath, parentPath.length), String.CASE_INSENSITIVE_ORDER)
                        && (StringUtils.isEmpty(name) || label.equalsIgnoreCase(name))) {
                    String itemPath = "/" + String.join("/", Arrays.copyOf(tablePath, parentPath.length + 1));
                    items.put(itemPath, new DataSourceItem(itemPath, label));
                }
            }
        } catch (SQLException e) {
            throw failure(e);
        }
        return new LinkedHashSet<>(items.values());
    }

    /**
     * The columns of the table at path /SCHEMA/TYPE/TABLE, in order.
     */
    public DataSourceEntity getEntityMetadata(JdbcDataSourceConnection connection, String path) throws DataSourceRuntimeException {

        String[] tablePath = StringUtils.split(path, '/');
        List<JdbcField> fields = new ArrayList<>();

        // The names are patterns to getColumns, so rows of other tables that they match are passed over.
        try (Connection jdbc = connection.open();
             ResultSet columns = jdbc.getMetaData().getColumns(null, tablePath[0], tablePath[2], null)) {
            while (columns.next()) {
                if (tablePath[0].equals(columns.getString("TABLE_SCHEM")) && tablePath[2].equals(columns.getString("TABLE_NAME"))) {
                    JdbcField field = new JdbcField();
                    field.setName(columns.getString("COLUMN_NAME"));
                    field.setJdbcName(field.getName());
                    field.setType(typeName(columns.getInt("DATA_TYPE")));
                    fields.add(field);
                }
            }
        } catch (SQLException e) {
            throw failure(e);
        }
        return new DataSourceEntity(fields);
    }

    private static String typeName(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return "integer";
            case Types.BIGINT:
                return "long";
            case Types.REAL:
                return "float";
            case Types.FLOAT: case Types.DOUBLE:
                return "double";
            case Types.NUMERIC: case Types.DECIMAL:
                return "bigdecimal";
            case Types.BIT: case Types.BOOLEAN:
                return "boolean";
            case Types.DATE:
                return Field.TYPE_DATE;
            case Types.TIME: case Types.TIME_WITH_TIMEZONE:
                return Field.TYPE_TIME;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return Field.TYPE_DATETIME;
            default:
                return "string";
        }
    }

    /**
     * A refused connection is reported with the ConnectException as the cause.
     */
    private static DataSourceRuntimeException failure(SQLException e) {
        return new DataSourceRuntimeException(e.getMessage(),
                ObjectUtils.defaultIfNull(ExceptionUtils.throwableOfType(e, ConnectException.class), e));
    }
}

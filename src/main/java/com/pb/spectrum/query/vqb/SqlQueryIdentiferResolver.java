/*
 * Resolves SQL table and column identifiers against a live JDBC data source for the visual query
 * builder. Tables are found by searching schema by schema through the runtime provider. Columns
 * are matched, ignoring case, against metadata for the query's FROM tables; that metadata is
 * fetched on demand and cached in a map the caller supplies. generateSchema turns a parsed
 * VQBConfig's selected fields into output columns and expands '*' into real columns. Errors raised
 * here use ErrorCode.CONFLICT, and the three providers must be set through the setters before any
 * method is called.
 */
package com.pb.spectrum.query.vqb;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcConverterUtils;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcField;
import com.pb.spectrum.query.jdbc.common.JdbcDataSourceItem;
import com.pb.spectrum.query.jdbc.config.QueryJdbcConfigurationManager;
import com.pb.spectrum.query.vqb.entities.FullyQualifiedField;
import com.pb.spectrum.query.vqb.entities.FullyQualifiedTable;
import com.pb.spectrum.query.vqb.entities.VQBConfig;
import com.pb.spectrum.query.vqb.entities.VQBField;
import com.pb.spectrum.query.vqb.entities.VQBJdbcField;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlQueryIdentiferResolver {
	
	private static final Logger logger = LoggerFactory.getLogger(SqlQueryIdentiferResolver.class);
	
	/**
	 * Looks up stored connection definitions by name for getJdbcDataSourceConnection.
	 */
	private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider; 
	
	/**
	 * Performs the live lookups: schema item listing, table metadata and the identifier quote
	 * string.
	 */
	private JdbcDataSourceRuntimeProvider jdbcDataSourceRuntimeProvider;
	
	/**
	 * Lists a connection's schemas when a table name has no schema qualifier.
	 */
	private QueryJdbcConfigurationManager queryJdbcConfigurationManager;
	
	
	/**
	 * Finds the schema and table for a name as written in SQL, which may be schema-qualified, by
	 * searching the database behind the named connection.
	 */
	public FullyQualifiedTable getFullyQualifiedTable(String givenTableName, String connectionName) 
			throws VisualQueryBuilderConfigurationException {
		
		try {
			String tableNamePart = givenTableName;
			String schemaNamePart = null;
			if(givenTableName.contains(".")) {
				// The name is split at the first dot, so "sales.orders" gives schema "sales" and
				// table "orders", and "a.b.c" gives schema "a" and table "b.c".
				schemaNamePart = StringUtils.substringBefore(givenTableName, ".");
				tableNamePart =StringUtils.substringAfter(givenTableName, ".");
			}
			
			JdbcDataSourceConnection jdbcConnection = getJdbcDataSourceConnection(connectionName);

			Map<String, Set<DataSourceItem>> entitiesMap = new HashMap<>();
			Set<JdbcDataSourceItem> schemas = new HashSet<>();
			if(schemaNamePart != null) {
				// With a qualifier only that schema is searched; without one, each schema item the
				// configuration manager returns for the connection is tried.
				schemas.add(new JdbcDataSourceItem("/"+schemaNamePart, schemaNamePart, 3));
			} else {
				schemas = queryJdbcConfigurationManager.getDataSourceItems(connectionName, "", "");
			}
			
			
			//find entities in all the schemas
			for(JdbcDataSourceItem schemaItem : schemas) {
				Set<DataSourceItem> entities = findEntityInSchema(tableNamePart, schemaItem.getName(), jdbcConnection);
				// Schemas with no match are left out, so an empty map means the table exists in
				// none of them.
				if(!entities.isEmpty()) {
					entitiesMap.put(schemaItem.getLabel(), entities);
				}
			}
			
			if(entitiesMap.isEmpty()) {
				throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT, String.format("Table not found in database- %s", givenTableName));
			} else if(entitiesMap.size() > 1) {
				
				//sort the entities map by schema name
				entitiesMap =
						entitiesMap.entrySet()
						.stream()
						.sorted(Map.Entry.comparingByKey())
						.collect(
								Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
				
			}
			
			// Neither get() can fail here, because the map holds at least one schema and each
			// stored set is non-empty; with several schemas the lowest label wins, and inside a
			// schema the entity is the first one the HashSet yields.
			String schemaName = entitiesMap.keySet().stream().findFirst().get();
			DataSourceItem entity = entitiesMap.get(schemaName).stream().findFirst().get();
			return new FullyQualifiedTable(schemaName, entity.getLabel(), entity.getName());
			
		} catch (VisualQueryBuilderConfigurationException e) {
			// Errors raised inside the try block are rethrown with their own error code and
			// message.
			throw new VisualQueryBuilderConfigurationException(e.getErrorCode(), e.getMessage());
		}
		catch (Exception e) {
			// Provider failures and any other exception become a CONFLICT error carrying the
			// original message.
			throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT, e.getMessage());
		}
		
	}
	
	/**
	 * Lists the items directly under the schema path, then searches each of them for the table
	 * name and merges the hits; an empty set means the schema has no such table.
	 */
	private Set<DataSourceItem> findEntityInSchema(String tableName, String schemaName, JdbcDataSourceConnection jdbcConnection) throws DataSourceRuntimeException {

		Set<DataSourceItem> entities = new HashSet<>();
		
		Set<DataSourceItem> entityTypes = jdbcDataSourceRuntimeProvider.findDataSourceItems(jdbcConnection, schemaName, null, 0);
		for(DataSourceItem entityType : entityTypes) {
			entities.addAll(jdbcDataSourceRuntimeProvider.findDataSourceItems(jdbcConnection, entityType.getName(), tableName, 0));
		}
		
		return entities;
	}

	/**
	 * Converts the named stored connection into its runtime form, and an unknown name raises a
	 * CONFLICT error instead of returning null.
	 */
	private JdbcDataSourceConnection getJdbcDataSourceConnection(String connectionName)
			throws VisualQueryBuilderConfigurationException, DataSourceConfigurationException {
		DataSourceConnection connection = jdbcDataSourceConfigurationProvider.getConnectionByName(connectionName);
		if (connection == null) {
			throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT,
					"No connnection found with name " + connectionName);
		}

		return JdbcConverterUtils.convertToRuntime(connection);
	}
	
	
	
	/**
	 * Resolves a bare, qualified or '*' column reference against the query's tables, returning the
	 * real column name, data type and owning table; entityMetadataMap gains any metadata fetched
	 * on the way.
	 */
	public FullyQualifiedField getFullyQualifiedField(String givenFieldName, Map<String, List<JdbcField>> entityMetadataMap, List<FullyQualifiedTable> fullyQualifiedTablesList, String connectionName, String quoteString) 
			throws VisualQueryBuilderConfigurationException {

		FullyQualifiedTable resolvedFullyQualifiedTable = null;
		JdbcField resolvedField = null;
		String fieldName = givenFieldName;
		
		if(givenFieldName.contains(".")) {
			
			//check if the qualifier matches a table alias, table name or fully qualified table name
			String fieldNm = StringUtils.substringAfterLast(givenFieldName, ".");
			fieldName = fieldNm;
			// The name is split at the last dot, so "dbo.orders.id" gives qualifier "dbo.orders"
			// and field "id".
			String fieldQualifier = StringUtils.substringBeforeLast(givenFieldName, ".");
			// The qualifier may equal a table's alias, bare name or schema-qualified name,
			// ignoring case, and the first matching table in list order is used.
			Optional<FullyQualifiedTable> fullyQualifiedTableOpt = fullyQualifiedTablesList.stream().filter(
					fullTable -> (fullTable.getTableAlias() != null && fullTable.getTableAlias().equalsIgnoreCase(fieldQualifier))  
					|| fullTable.getTableName().equalsIgnoreCase(fieldQualifier)
					|| fullTable.getFullyQualifiedTableName().equalsIgnoreCase(fieldQualifier)			
					).findFirst();
			
			if(fullyQualifiedTableOpt.isPresent()) {
				//qualifier is valid
				resolvedFullyQualifiedTable = fullyQualifiedTableOpt.get();
				// A qualified '*' such as "o.*" binds only the table, so no column lookup is done.
				if(!fieldNm.equals("*")) {
					List<JdbcField> tableFieldsList = getEntityMetadata(entityMetadataMap, resolvedFullyQualifiedTable, connectionName);
					Optional<JdbcField> resolvedFieldOpt = tableFieldsList.stream().filter(field ->
					field.getName().equalsIgnoreCase(fieldNm)).findFirst();
					if(resolvedFieldOpt.isPresent()) {
						resolvedField = resolvedFieldOpt.get();
					}
				}
				
			} else {
				throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT, String.format("The multi-part identifier %s could not be bound", givenFieldName));
			}
			
		}else if(!givenFieldName.equals("*")){
			
			//check all the tables for column
			for(FullyQualifiedTable fullTable : fullyQualifiedTablesList) {
				// A bare column is searched table by table, and the first table in list order that
				// has it is used; later tables are not checked.
				List<JdbcField> tableFieldsList = getEntityMetadata(entityMetadataMap, fullTable, connectionName);
				Optional<JdbcField> resolvedFieldOpt = tableFieldsList.stream().filter(field ->
					field.getName().equalsIgnoreCase(givenFieldName)).findFirst();
				if(resolvedFieldOpt.isPresent()) {
					//given column exists in this table
					resolvedFullyQualifiedTable = fullTable;
					resolvedField = resolvedFieldOpt.get();
					break;
				}
			}
		} 
		
		// Any name other than '*' must have matched a column by this point.
		if(!fieldName.equals("*") && resolvedField == null) {
			throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT, String.format("Invalid column name - %s", fieldName));
		}
		
		FullyQualifiedField fullyQualifiedField = new FullyQualifiedField(quoteString);
		
		if(fieldName.equals("*")) {
			fullyQualifiedField.setFieldName(fieldName);
		} else {
			// The stored name comes from metadata, so it keeps the database's spelling rather than
			// the case used in the query; '*' above gets no data type.
			fullyQualifiedField.setFieldName(resolvedField.getName());
			fullyQualifiedField.setDataType(resolvedField.getType());
		}
		
		// An unqualified '*' leaves the table unset, which generateSchema reads as every table in
		// the FROM list.
		if(resolvedFullyQualifiedTable != null) {
		
			fullyQualifiedField.setTableName(resolvedFullyQualifiedTable.getTableName());
			fullyQualifiedField.setSchemaName(resolvedFullyQualifiedTable.getSchemaName());
			fullyQualifiedField.setTableAlias(resolvedFullyQualifiedTable.getTableAlias());
		}
		
		return fullyQualifiedField;
	}
	
	
	/**
	 * Returns a table's columns from the map keyed by fully qualified table name, or on a miss
	 * fetches them by the table's full path through a new connection lookup and stores them back
	 * into the caller's map for later calls.
	 */
	private List<JdbcField> getEntityMetadata(Map<String, List<JdbcField>> entityMetadataMap,	FullyQualifiedTable fullyQualifiedTable, String connectionName) throws VisualQueryBuilderConfigurationException {

		try {
			List<JdbcField> jdbcFields = entityMetadataMap.get(fullyQualifiedTable.getFullyQualifiedTableName());
			if (jdbcFields == null) {
				DataSourceEntity datasourceEntity = jdbcDataSourceRuntimeProvider.getEntityMetadata(getJdbcDataSourceConnection(connectionName),
						fullyQualifiedTable.getFullTablePath());
				jdbcFields = datasourceEntity.getFields();

			}
			if (jdbcFields != null) {
				entityMetadataMap.put(fullyQualifiedTable.getFullyQualifiedTableName(), jdbcFields);
			}

			return jdbcFields;
		} catch (DataSourceRuntimeException | DataSourceConfigurationException e) {
			throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT, e.getMessage());
		}
		
	}
	
	public String getQuoteIdentifier(String connectionName) throws VisualQueryBuilderConfigurationException {
		String quoteIdentifier = " ";
		try {
			quoteIdentifier = jdbcDataSourceRuntimeProvider.getQuoteIdentifier(getJdbcDataSourceConnection(connectionName));
		} catch (DataSourceRuntimeException | DataSourceConfigurationException e) {
			
			// When the direct cause is a ConnectException the database could not be reached, so
			// the message names the connection instead of passing on the driver text.
			if(e.getCause() != null && e.getCause() instanceof ConnectException) {
				throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT, String.format("Error connecting to datasource - %s. Please test this datasource connection.", connectionName));
			}
			throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT, e.getMessage());
		}
		return quoteIdentifier;
	}




	/**
	 * Builds the output column list from the config's selected fields in their order; unselected
	 * fields are skipped and each '*' may add several columns.
	 */
	public List<VQBJdbcField> generateSchema(VQBConfig vqbConfig, String connectionName) throws VisualQueryBuilderConfigurationException {
		
		
		List<VQBField> selectedFields = vqbConfig.getFields().stream().filter(vqbField -> vqbField.isSelected()).collect(Collectors.toList());
		if(vqbConfig.getFrom() == null || vqbConfig.getFrom().isEmpty()) {
			throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT, "From clause is required in the sql query for schema generation");
		}
		List<VQBJdbcField> schemaFields = new ArrayList<>();
		for(VQBField selectedField : selectedFields) {
			
			String jdbcName = null;
			String displayFieldName = null;
			
			if(StringUtils.isNotEmpty(selectedField.getAggregate())) {
				//aggregate (func or field)
				String distinct = selectedField.getAggregate().contains(" Distinct") ? "Distinct " : "";
				jdbcName = String.format("%s(%s%s)", StringUtils.substringBefore(selectedField.getAggregate(), " "), distinct, selectedField.getFullyQualifiedField().getFullyQualifiedQuotedFieldName());
				displayFieldName = (StringUtils.isNotEmpty(selectedField.getAlias())) ? selectedField.getAlias() : jdbcName;
				// Aggregates and functions are typed "string" and carry no table; an alias, when
				// set, replaces the generated display name.
				schemaFields.add(new VQBJdbcField(displayFieldName, "string", jdbcName));
			}
			else if(selectedField.isFunction()) {
				//function
				jdbcName = selectedField.getFieldName();
				// A function's written text serves as the JDBC name and, without an alias, as the
				// display name too.
				displayFieldName = (StringUtils.isNotEmpty(selectedField.getAlias())) ? selectedField.getAlias() : selectedField.getFieldName();
				schemaFields.add(new VQBJdbcField(displayFieldName, "string", jdbcName));
			}
			else  {
				if(!selectedField.getFieldName().equals("*") && !selectedField.getFullyQualifiedField().getFieldName().equals("*")) {
					//field name
					jdbcName =  selectedField.getFullyQualifiedField().getFieldName();
					displayFieldName = (StringUtils.isNotEmpty(selectedField.getAlias())) ? selectedField.getAlias() : selectedField.getFullyQualifiedField().getFieldName();
					// A named column carries its resolved data type and fully qualified table
					// name.
					schemaFields.add(new VQBJdbcField(displayFieldName, selectedField.getFullyQualifiedField().getDataType(), selectedField.getFullyQualifiedField().getFieldName(), selectedField.getFullyQualifiedField().getFullyQualifiedTableName()));
				}
				else if(selectedField.getFieldName().equals("*") || selectedField.getFullyQualifiedField().getFieldName().equals("*")){
					//* all fields case: get all field from underlying tables used in query
					List<FullyQualifiedTable> tablesList = null;
					if(selectedField.getFullyQualifiedField().getTableName() != null) {
					 // A qualified '*' keeps only FROM tables whose fully qualified name and alias
					 // both match, ignoring case; StringUtils.equalsIgnoreCase treats two null
					 // aliases as equal, so an unaliased reference matches only unaliased tables.
					 tablesList = vqbConfig.getFromClauseTablesList().stream().filter(fullyQualifiedTable -> {
						return fullyQualifiedTable.getFullyQualifiedTableName().equalsIgnoreCase(selectedField.getFullyQualifiedField().getFullyQualifiedTableName()) &&
							   StringUtils.equalsIgnoreCase(fullyQualifiedTable.getTableAlias(), selectedField.getFullyQualifiedField().getTableAlias());
					}).collect(Collectors.toList());
					} else {
						tablesList = vqbConfig.getFromClauseTablesList();
					}
					
					for(FullyQualifiedTable fullyQualifiedTable : tablesList) {
						
						List<JdbcField> fields = vqbConfig.getEntityMetadataMap().get(fullyQualifiedTable.getFullyQualifiedTableName());
						if(fields == null) {
							// On a cache miss the columns are fetched and stored in the config's
							// own metadata map.
							fields = getEntityMetadata(vqbConfig.getEntityMetadataMap(), fullyQualifiedTable, connectionName);
						}
						
						// Expanded columns use the real column name as both display and JDBC name,
						// with no alias applied.
						fields.forEach(field -> schemaFields.add(new VQBJdbcField(field.getName(), field.getType(), field.getName(), fullyQualifiedTable.getFullyQualifiedTableName())));
					}
					
				}
			}
			
		}
		return schemaFields;
	}




	/**
	 * No constructor sets the providers, so these setters must be called before any resolver
	 * method runs.
	 */
	public void setJdbcDataSourceConfigurationProvider(
			JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider) {
		this.jdbcDataSourceConfigurationProvider = jdbcDataSourceConfigurationProvider;
	}



	public void setJdbcDataSourceRuntimeProvider(
			JdbcDataSourceRuntimeProvider jdbcDataSourceRuntimeProvider) {
		this.jdbcDataSourceRuntimeProvider = jdbcDataSourceRuntimeProvider;
	}



	public void setQueryJdbcConfigurationManager(QueryJdbcConfigurationManager queryJdbcConfigurationManager) {
		this.queryJdbcConfigurationManager = queryJdbcConfigurationManager;
	}


	

}

/*
 * Implements the query builder by delegating each operation to a collaborator injected through a
 * setter; each must be set before the operation that uses it, since none is created here.
 */
package com.pb.spectrum.query.vqb;

import com.pb.spectrum.query.vqb.entities.Query;
import com.pb.spectrum.query.vqb.entities.VQBConfig;
import com.pb.spectrum.query.vqb.entities.VQBJdbcField;

import java.util.List;

public class VisualQueryBuilderManagerImpl implements VisualQueryBuilderManager {

	SqlQueryParser sqlQueryParser;
	SqlQueryBuilder sqlQueryBuilder;
	SqlQueryIdentiferResolver sqlQueryIdentiferResolver;
	@Override
	public VQBConfig parse(String sqlQuery, String connectionName) throws VisualQueryBuilderConfigurationException {
		return sqlQueryParser.parse(sqlQuery, connectionName);
	}


	@Override
	public Query build(VQBConfig vqbConfig) throws VisualQueryBuilderConfigurationException {
		return sqlQueryBuilder.build(vqbConfig);
	}


	@Override
	public List<VQBJdbcField> generateSchema(String sql, String connectionName)	throws VisualQueryBuilderConfigurationException {
		
		// Chains two steps: the SQL is parsed with this class's own parse, then the resulting
		// config goes to the resolver with the same connection name, so column metadata comes from
		// the same data source.
		return sqlQueryIdentiferResolver.generateSchema(parse(sql, connectionName), connectionName);
	}
	
	public void setSqlQueryParser(SqlQueryParser sqlQueryParser) {
		this.sqlQueryParser = sqlQueryParser;
	}


	public void setSqlQueryBuilder(SqlQueryBuilder sqlQueryBuilder) {
		this.sqlQueryBuilder = sqlQueryBuilder;
	}


	public void setSqlQueryIdentiferResolver(SqlQueryIdentiferResolver sqlQueryIdentiferResolver) {
		this.sqlQueryIdentiferResolver = sqlQueryIdentiferResolver;
	}
	

}

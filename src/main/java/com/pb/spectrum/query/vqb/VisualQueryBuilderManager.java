/*
 * Contract for the visual query builder: parse SQL for a named connection into a VQBConfig, build
 * a Query from a VQBConfig, and list the output columns a SQL statement yields.
 */
package com.pb.spectrum.query.vqb;

import com.pb.spectrum.query.vqb.entities.Query;
import com.pb.spectrum.query.vqb.entities.VQBConfig;
import com.pb.spectrum.query.vqb.entities.VQBJdbcField;

import java.util.List;

public interface VisualQueryBuilderManager {

	public VQBConfig parse(String sql, String connectionName) throws VisualQueryBuilderConfigurationException;
	
	public Query build(VQBConfig vqbConfig) throws VisualQueryBuilderConfigurationException;
	
	public List<VQBJdbcField> generateSchema(String sql, String connectionName) throws VisualQueryBuilderConfigurationException;
}

package com.pb.spectrum.query.vqb.entities;

import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The built SQL and the parameters its "#{name}" placeholders stand for.
 */
public class Query implements Serializable {

    @Property
    private String sql;

    /**
     * Created eagerly, so the builder can look through it before the first parameter is added.
     */
    @Property
    private List<QueryParameter> queryParameters = new ArrayList<>();

    public Query() {}

    public void addQueryParameter(QueryParameter queryParameter) {
        queryParameters.add(queryParameter);
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public List<QueryParameter> getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(List<QueryParameter> queryParameters) {
        this.queryParameters = queryParameters;
    }
}

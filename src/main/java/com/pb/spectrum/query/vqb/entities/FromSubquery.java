/*
 * Lets a complete nested VQBConfig stand as a from entry under an alias, so a config can contain
 * further configs to any depth.
 */
package com.pb.spectrum.query.vqb.entities;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.api.persistence.Property;

@JsonTypeName
public class FromSubquery extends VQBFrom {

    @Property
    private VQBConfig subqueryConfig;

    /**
     * The alias is kept as given and is not quoted here, unlike FullyQualifiedTable's
     * getQuotedTableAlias.
     */
    @Property
    private String subqueryAlias;

    public VQBConfig getSubqueryConfig() {
        return subqueryConfig;
    }

    public void setSubqueryConfig(VQBConfig subqueryConfig) {
        this.subqueryConfig = subqueryConfig;
    }

    public String getSubqueryAlias() {
        return subqueryAlias;
    }

    public void setSubqueryAlias(String subqueryAlias) {
        this.subqueryAlias = subqueryAlias;
    }

}

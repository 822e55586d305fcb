package com.pb.spectrum.query.vqb.entities;

import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One column of the visual grid. fieldName is the quoted, qualified text that is printed; the
 * criterias are the grid's OR columns, in order, and a blank one is skipped when building.
 */
public class VQBField implements Serializable {

    @Property
    private String fieldName;

    @Property
    private FullyQualifiedField fullyQualifiedField;

    @Property
    private boolean selected;

    @Property
    private String alias;

    @Property
    private String aggregate;

    @Property
    private boolean function;

    @Property
    private boolean grouping;

    @Property
    private String sortType;

    @Property
    private String sortOrder;

    /**
     * "For values" (WHERE) or "For groups" (HAVING).
     */
    @Property
    private String criteriaFor;

    @Property
    private List<VQBFieldCriteria> criterias;

    public VQBField() {}

    public VQBField(String fieldName, FullyQualifiedField fullyQualifiedField, boolean selected) {
        this.fieldName = fieldName;
        this.fullyQualifiedField = fullyQualifiedField;
        this.selected = selected;
    }

    /**
     * Puts the criteria into OR column index, adding empty columns before it as needed. A criteria
     * already in that column is kept and the new one is joined to it, so "> 1" and then "< 5" with
     * "And" give "> 1 And < 5".
     */
    public void addCriteriaByIndex(String criteria, int index, String logicalOperator) {

        if (criterias == null) {
            criterias = new ArrayList<>();
        }

        while (criterias.size() <= index) {
            criterias.add(new VQBFieldCriteria(""));
        }

        VQBFieldCriteria fieldCriteria = criterias.get(index);

        if (StringUtils.isBlank(fieldCriteria.getCriteriaString())) {
            fieldCriteria.setCriteriaString(criteria);
        } else {
            fieldCriteria.setCriteriaString(fieldCriteria.getCriteriaString() + " " + logicalOperator + " " + criteria);
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public FullyQualifiedField getFullyQualifiedField() {
        return fullyQualifiedField;
    }

    public void setFullyQualifiedField(FullyQualifiedField fullyQualifiedField) {
        this.fullyQualifiedField = fullyQualifiedField;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAggregate() {
        return aggregate;
    }

    public void setAggregate(String aggregate) {
        this.aggregate = aggregate;
    }

    public boolean isFunction() {
        return function;
    }

    public void setFunction(boolean function) {
        this.function = function;
    }

    public boolean isGrouping() {
        return grouping;
    }

    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getCriteriaFor() {
        return criteriaFor;
    }

    public void setCriteriaFor(String criteriaFor) {
        this.criteriaFor = criteriaFor;
    }

    public List<VQBFieldCriteria> getCriterias() {
        return criterias;
    }

    public void setCriterias(List<VQBFieldCriteria> criterias) {
        this.criterias = criterias;
    }
}

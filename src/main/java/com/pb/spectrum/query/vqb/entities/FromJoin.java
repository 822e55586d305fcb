/*
 * Holds two VQBFrom sides and a list of FromJoinOn field pairs. Because FromJoin itself extends
 * VQBFrom, either side can be another FromJoin or a FromSubquery, so joins nest as a binary tree.
 */
package com.pb.spectrum.query.vqb.entities;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName
public class FromJoin extends VQBFrom {

    private VQBFrom leftClause;
    private VQBFrom rightClause;
    private List<FromJoinOn> innerJoinOn;

    /**
     * The list is created on the first add, so getInnerJoinOn returns null until a pair is added
     * or the setter is called. Pairs keep their insertion order, and duplicates or nulls are
     * stored as given.
     */
    public void addInnerJoinOn(FromJoinOn sqlJoinOn) {

        if (innerJoinOn == null) {
            innerJoinOn = new ArrayList<>();
        }

        innerJoinOn.add(sqlJoinOn);
    }

    public VQBFrom getLeftClause() {
        return leftClause;
    }

    public void setLeftClause(VQBFrom leftClause) {
        this.leftClause = leftClause;
    }

    public VQBFrom getRightClause() {
        return rightClause;
    }

    public void setRightClause(VQBFrom rightClause) {
        this.rightClause = rightClause;
    }

    public List<FromJoinOn> getInnerJoinOn() {
        return innerJoinOn;
    }

    public void setInnerJoinOn(List<FromJoinOn> innerJoinOn) {
        this.innerJoinOn = innerJoinOn;
    }

}

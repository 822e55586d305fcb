package com.pb.spectrum.query.vqb.entities;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * One item of a FROM clause: a table, a join or a subquery. The type id names the subclass, so a
 * JSON list of these reads back into the right one.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
        @JsonSubTypes.Type(FromUnary.class),
        @JsonSubTypes.Type(FromJoin.class),
        @JsonSubTypes.Type(FromSubquery.class)
})
public abstract class VQBFrom implements Serializable {
}

/*
 * Stand-in for the replica library's AttributeDef: one attribute of a class, its type, whether
 * it holds several values, and for a relation the names of its target classes.
 */
package com.lanvebex.pprgenericws.pprreplica;

public class AttributeDef {
    private String name;
    private AttributeType type;
    private boolean multi = false;
    private AggregationType aggregation = null;
    private String[] targets = null;

    public AttributeDef(String name, AttributeType type) {
        this.name = name;
        this.type = type;
    }

    public String getAttributeName() {
        return name;
    }

    public AttributeType getAttributeType() {
        return type;
    }

    public boolean isMultiValuated() {
        return multi;
    }

    public void setMultiValuation(boolean multi) {
        this.multi = multi;
    }

    public void setAggregationType(AggregationType aggregation) {
        this.aggregation = aggregation;
    }

    public String[] getTargetNames() {
        return targets;
    }

    public void setTargetNames(String[] targets) {
        this.targets = targets;
    }
}

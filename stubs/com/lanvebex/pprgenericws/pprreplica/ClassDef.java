/*
 * Stand-in for the replica library's ClassDef: a class name and its attribute definitions.
 */
package com.lanvebex.pprgenericws.pprreplica;

public class ClassDef {
    private String className;
    private AttributeDefList attributes = new AttributeDefList();

    public ClassDef(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public AttributeDefList getAttributes() {
        return attributes;
    }
}

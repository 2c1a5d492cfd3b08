/*
 * Stand-in for the replica library's AttributeType: the kinds of value an attribute holds.
 * Compared with ==. Integer, Double, String and Binary carry their rich XML type code.
 */
package com.lanvebex.pprgenericws.pprreplica;

public class AttributeType {
    public static final AttributeType Double = new AttributeType("NUM");
    public static final AttributeType Integer = new AttributeType("INT");
    public static final AttributeType String = new AttributeType("STR");
    public static final AttributeType Binary = new AttributeType("BIN");
    public static final AttributeType Relationship = new AttributeType("REL");

    private final java.lang.String code;

    private AttributeType(java.lang.String code) {
        this.code = code;
    }

    java.lang.String getCode() {
        return code;
    }
}

/*
 * Stand-in for the replica library's AggregationType: how related instances belong to their
 * parent. Compared with ==.
 */
package com.lanvebex.pprgenericws.pprreplica;

public class AggregationType {
    public static final AggregationType Composition = new AggregationType();

    private AggregationType() {
    }
}

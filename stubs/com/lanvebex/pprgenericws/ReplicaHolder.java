/*
 * Stand-in for the replica library's ReplicaHolder, which no registry serves: an in-memory
 * holder of one value, here the Replica that util.ReplicaUtils builds.
 */
package com.lanvebex.pprgenericws;

public class ReplicaHolder {
    private Object value = null;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

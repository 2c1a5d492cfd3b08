/*
 * Stand-in for the replica library's InstanceSet: the top-level instances of a model.
 */
package com.lanvebex.pprgenericws.pprreplica;

import java.util.Vector;

public class InstanceSet {
    private Vector instances = new Vector();

    void add(Instance instance) {
        instances.addElement(instance);
    }

    public int getCount() {
        return instances.size();
    }

    public Instance getItem(int index) {
        return (Instance) instances.elementAt(index);
    }

    public void remove(Instance instance) {
        instances.removeElement(instance);
    }
}

/*
 * Stand-in for the replica library's ModelSet: the models of a replica, in the order added.
 */
package com.lanvebex.pprgenericws.pprreplica;

import java.util.Vector;

public class ModelSet {
    private Vector models = new Vector();

    public void add(Model model) {
        models.addElement(model);
    }

    public int getCount() {
        return models.size();
    }

    public Model getItem(int index) {
        return (Model) models.elementAt(index);
    }

    /** The model of the class of this name, or null. */
    public Model getItem(String className) {
        for (int i = 0; i < models.size(); i++) {
            Model model = (Model) models.elementAt(i);
            if (model.getClassDef().getClassName().equals(className))
                return model;
        }
        return null;
    }
}

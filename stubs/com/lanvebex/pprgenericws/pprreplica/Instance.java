/*
 * Stand-in for the replica library's Instance: an object of a class, with an ID and its values
 * by attribute name (a Double, Integer, String or byte[]; an array of them when multi-valued;
 * an Instance[] for a relation).
 */
package com.lanvebex.pprgenericws.pprreplica;

import java.util.Hashtable;

public class Instance {
    private ClassDef classDef;
    private Object id = null;
    private Hashtable values = new Hashtable();

    Instance(ClassDef classDef) {
        this.classDef = classDef;
    }

    public ClassDef getClassDef() {
        return classDef;
    }

    public Object getID() {
        return id;
    }

    public void setID(Object id) {
        this.id = id;
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    /** A null value clears the attribute. */
    public void setValue(String name, Object value) {
        if (value == null)
            values.remove(name);
        else
            values.put(name, value);
    }
}

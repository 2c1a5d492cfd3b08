/*
 * Stand-in for the replica library's Model: a class definition and its instances.
 */
package com.lanvebex.pprgenericws.pprreplica;

public class Model {
    private ClassDef classDef;
    private InstanceSet instances = new InstanceSet();

    public Model(ClassDef classDef) {
        this.classDef = classDef;
    }

    public ClassDef getClassDef() {
        return classDef;
    }

    public InstanceSet getInstances() {
        return instances;
    }

    /** A new instance of the class, added to this model's instances. */
    public Instance createInstance() {
        Instance instance = new Instance(classDef);
        instances.add(instance);
        return instance;
    }
}

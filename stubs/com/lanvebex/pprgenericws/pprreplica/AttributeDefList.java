/*
 * Stand-in for the replica library's AttributeDefList: the attributes of a class, in the order
 * they were added.
 */
package com.lanvebex.pprgenericws.pprreplica;

import java.util.Vector;

public class AttributeDefList {
    private Vector defs = new Vector();

    public void add(AttributeDef def) {
        defs.addElement(def);
    }

    public int getCount() {
        return defs.size();
    }

    public AttributeDef getItem(int index) {
        return (AttributeDef) defs.elementAt(index);
    }

    /** The attribute of this name, or null. */
    public AttributeDef getItem(String name) {
        for (int i = 0; i < defs.size(); i++) {
            AttributeDef def = (AttributeDef) defs.elementAt(i);
            if (def.getAttributeName().equals(name))
                return def;
        }
        return null;
    }
}

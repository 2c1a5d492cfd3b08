/*
 * Builds and reads one attribute as an "FFAtt" DOM element. Its name, type, key flag, internal
 * flag and optional application are XML attributes, and its values are "FFValue" child elements.
 * Public constructors start a new document whose root is that element, while the protected ones
 * wrap an existing element through FFBase, either in place or as an imported copy. addValue and
 * setValue copy the given value's element into this document and return a wrapper around the copy,
 * and getValues and getValue read the direct FFValue children back in document order.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FFAtt extends FFBase {
    protected static final String TAG = "FFAtt";

    // Attr Types
    public static final String TYPE_STRING = "STR";
    public static final String TYPE_INTEGER = "INT";
    public static final String TYPE_NUMBER = "NUM";
    public static final String TYPE_BINARY = "BIN";

    // Attr Oper
    public static final String OPER_EQ = "EQ";
    public static final String OPER_NE = "NE";
    public static final String OPER_GT = "GT";
    public static final String OPER_GE = "GE";
    public static final String OPER_LT = "LT";
    public static final String OPER_LE = "LE";
    public static final String OPER_LK = "LK";


    //
    // FFAtt
    //

    public FFAtt(String name) {
        // Every public constructor ends in the four-argument one, so a bare name gives STR type,
        // no value and both flags "F".
        this(name, null, TYPE_STRING, null);
    }

    public FFAtt(String name, String value) {
        this(name, value, TYPE_STRING, null);
    }

    public FFAtt(String name, String value, String type) {
        this(name, value, type, null);
    }

    public FFAtt(String name, String value, String type, String oper) {
        // Create new document
        doc = newDocument();

        // Create base element
        inst = doc.createElement(TAG);
        // The element becomes the document root, so FFBase's toXML and toText render this
        // attribute alone.
        doc.appendChild(inst);

        setName(name);
        setType(type);

        if (value != null) {
            // setValue returns a wrapper around the copy imported into this document, so the
            // operator lands on the stored value, not on the temporary FFValue built here.
            FFValue valuePair = setValue(new FFValue(value));

            if (oper != null) {
                valuePair.setOper(oper);
            }
        }

        // Writing "F" explicitly means KEY and INT are present on every attribute these
        // constructors build.
        setKey(false);
        setInternal(false);
    }

    public FFAtt(String name, byte[] b) {
        // TYPE starts as BIN even when b is null, in which case no value is added.
        this(name, null, TYPE_BINARY, null);

        if (b != null) {
            setValue(new FFValue(b));
        }
    }

    /**
     * Wraps the caller's element in place, so changes made here show in that element's own
     * document.
     */
    protected FFAtt(Element element) {
        super(element);
    }

    /**
     * With copy true the element is imported into a new document owned by this object; with false
     * it behaves like the one-argument constructor.
     */
    protected FFAtt(Element element, boolean copy) {
        super(element, copy);
    }

    //
    // Interface methods
    //

    public void setName(String name) {
        inst.setAttribute("NAME", name);
    }

    public String getName() {
        return inst.getAttribute("NAME");
    }

    public void setKey(boolean key) {
        if (key) {
            inst.setAttribute("KEY", "T");
        } else {
            inst.setAttribute("KEY", "F");
        }
    }

    public boolean isKey() {
        boolean key = false;

        String keyStr = inst.getAttribute("KEY");
        // DOM getAttribute gives an empty string for a missing attribute, so only an exact "T"
        // yields true; absence, "t" or "F" all give false.
        if (keyStr != null) {
            if (keyStr.equals("T")) {
                key = true;
            }
        }

        return key;
    }

    public void setInternal(boolean internal) {
        if (internal) {
            inst.setAttribute("INT", "T");
        } else {
            inst.setAttribute("INT", "F");
        }
    }

    public boolean isInternal() {
        boolean internal = false;

        String internalStr = inst.getAttribute("INT");
        // Same rule as isKey: only an exact "T" counts as internal.
        if (internalStr != null) {
            if (internalStr.equals("T")) {
                internal = true;
            }
        }

        return internal;
    }

    public void setType(String type) {
        inst.setAttribute("TYPE", type);
    }

    public String getType() {
        return inst.getAttribute("TYPE");
    }

    public FFValue addValue(FFValue value) {
        if (value == null) {
            return value;
        }

        // importNode makes a deep copy, so later changes to the passed FFValue don't reach this
        // attribute.
        Element element = (Element)doc.importNode(value.getElement(), true);
        // Add node to instantiated document
        inst.appendChild(element);
        // Create new FFValue
        FFValue valuePair = new FFValue(element);

        // Set type to bin if appropriate
        if (valuePair.isBinary()) {
            // One binary value switches the whole attribute to BIN, and nothing here switches it
            // back when that value is removed.
            setType(TYPE_BINARY);
        }

        return valuePair;
    }

    public FFValue setValue(FFValue value) {
        // A null value returns before clearValues runs, so the existing values are kept.
        if (value == null) {
            return value;
        }

        // Remove all existing values
        clearValues();
        // Add new value
        return addValue(value);
    }

    public void clearValues() {
        Vector values = DOM.getElementsByTag(inst, "FFValue");

        for (int i = 0; i < values.size(); i++) {
            Element docValue = (Element)values.elementAt(i);
            inst.removeChild(docValue);
        }
    }

    public Vector getValues() {
        Vector values = new Vector();
        Node node = null;
        Element nodeElement = null;

        NodeList nodeList = inst.getChildNodes();

        // Only direct children are checked, so FFValue elements nested deeper are skipped.
        for (int i = 0; i < nodeList.getLength(); i++) {
            node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                nodeElement = (Element)node;
                if (nodeElement.getTagName().equals("FFValue")) {
                    values.addElement(new FFValue(nodeElement));
                }
            }
        }

        return values;
    }

    public FFValue getValue() {
        Node node = null;
        Element nodeElement = null;

        NodeList nodeList = inst.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                nodeElement = (Element)node;
                if (nodeElement.getTagName().equals("FFValue")) {
                    // Create new FFValue
                    return new FFValue(nodeElement);
                }
            }
        }

        // Null when there is no FFValue child, for example right after clearValues.
        return null;
    }

    public void setApp(String app) {
        inst.setAttribute("APP", app);
    }

    public String getApp() {
        String app = null;

        // hasAttribute keeps a missing APP, returned as null, apart from one set to an empty
        // string.
        if (inst.hasAttribute("APP")) {
            app = inst.getAttribute("APP");
        }

        return app;
    }

    //
    // Tester/Demo
    //

    public static void main(String[] args) {
        // New Attribute
        FFAtt att = new FFAtt("FirstName");
        FFValue value1 = new FFValue("Brian");
        FFValue value2 = new FFValue("Steve");
        FFValue value3 = new FFValue("Linda");

        // No Values
        System.out.println(att.getValues().size());
        System.out.println(att.toText());

        // One value
        att.addValue(value1);
        // Prints 1, then 2 after the second addValue.
        System.out.println(att.getValues().size());
        System.out.println(att.toText());

        // Two values
        att.addValue(value2);
        System.out.println(att.getValues().size());
        System.out.println(att.toText());

        // Update
        att.setValue(value3);
        // setValue removes both earlier values first, so this prints 1, and the clearValues below
        // leaves 0.
        System.out.println(att.getValues().size());
        System.out.println(att.toText());

        // Clear Values
        att.clearValues();
        System.out.println(att.getValues().size());
        System.out.println(att.toText());

        // Binary Values
        byte[] b = new byte[7];
        b[0] = 0x45;
        b[1] = 0x61;
        b[2] = 0x74;
        b[3] = 0x20;
        b[4] = 0x4D;
        b[5] = 0x65;
        b[6] = 0x21;
        // The byte constructor stores b as the single value with TYPE BIN.
        FFAtt blobAtt = new FFAtt("The Blob", b);

        System.out.println(blobAtt.toText());
        System.out.println("data =\t'" + blobAtt.getValue().getData());
        System.out.println("value =\t'" + blobAtt.getValue().getValue());
    }

}

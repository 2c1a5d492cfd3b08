/*
 * Stand-in for the replica library's Replica, which no registry serves: an in-memory set of
 * models that writes itself as the "rich" XML document (getXml) that FFResponse.fromRichXML and
 * util.ReplicaUtils read, reads such a document back (readFromXmlString), and describes its
 * classes as an XML Schema (getXsd).
 */
package com.lanvebex.pprgenericws.pprreplica;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Replica {
    private static final String STATUS_CLASS = "PPRGWStatus";
    private static final String DATA_CLASS = "PPRGWData";
    private static final String RELATION = "Relation";

    private String name = null;
    private ModelSet models = new ModelSet();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ModelSet getModels() {
        return models;
    }

    /** Nothing is pending in memory. */
    public void commit() {
    }

    //
    // rich XML
    //

    /**
     * The rich document: a STAT group for a status replica, a DATA group for a data replica,
     * otherwise an OBJ group with one RichObject element per top-level instance.
     * @param types whether RichAtt elements carry their Type
     */
    public String getXml(boolean types) {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<Replica xmlns:RichObject=\"urn:pprreplica:RichObject\"");
        xml.append(" xmlns:RichAtt=\"urn:pprreplica:RichAtt\"");
        xml.append(" xmlns:MetaData=\"urn:pprreplica:MetaData\">");
        Model status = models.getItem(STATUS_CLASS);
        Model data = models.getItem(DATA_CLASS);
        if (status != null) {
            xml.append("<Group Type=\"STAT\" Name=\"").append(escape(name)).append("\">");
            Instance i = first(status);
            xml.append("<Status Code=\"").append(escape(text(i, "Code"))).append("\">");
            xml.append(escape(text(i, "Message"))).append("</Status>");
        } else if (data != null) {
            xml.append("<Group Type=\"DATA\" Name=\"").append(escape(name)).append("\">");
            xml.append("<Data Encoding=\"Base64\">").append(text(first(data), "Stream")).append("</Data>");
        } else {
            xml.append("<Group Type=\"OBJ\" Name=\"").append(escape(name)).append("\">");
            for (int m = 0; m < models.getCount(); m++) {
                InstanceSet set = models.getItem(m).getInstances();
                for (int i = 0; i < set.getCount(); i++)
                    writeInstance(xml, set.getItem(i), null, types);
            }
        }
        xml.append("</Group></Replica>");
        return xml.toString();
    }

    private static Instance first(Model model) {
        InstanceSet set = model.getInstances();
        return set.getCount() > 0 ? set.getItem(0) : null;
    }

    // One value as rich XML text: binary as Base64, anything else as its string
    private static String text(Object value) {
        if (value instanceof byte[])
            return Base64.getEncoder().encodeToString((byte[]) value);
        return value.toString();
    }

    private static String text(Instance instance, String att) {
        Object value = (instance == null) ? null : instance.getValue(att);
        return (value == null) ? "" : text(value);
    }

    private static void writeInstance(StringBuffer xml, Instance instance, String relation, boolean types) {
        ClassDef clazz = instance.getClassDef();
        xml.append("<RichObject:").append(clazz.getClassName());
        if (relation != null)
            xml.append(" ").append(RELATION).append("=\"").append(escape(relation)).append("\"");
        Object id = instance.getID();
        if (id != null)
            xml.append(" UUID=\"").append(escape(idText(id))).append("\"");
        xml.append(">");
        AttributeDefList atts = clazz.getAttributes();
        for (int a = 0; a < atts.getCount(); a++) {
            AttributeDef def = atts.getItem(a);
            Object value = instance.getValue(def.getAttributeName());
            if (value == null)
                continue;
            if (def.getAttributeType() == AttributeType.Relationship) {
                Instance[] related = (Instance[]) value;
                for (int i = 0; i < related.length; i++)
                    writeInstance(xml, related[i], def.getAttributeName(), types);
                continue;
            }
            Object[] values = def.isMultiValuated() ? (Object[]) value : new Object[] {value};
            for (int v = 0; v < values.length; v++) {
                if (values[v] == null)
                    continue;
                xml.append("<RichAtt:").append(def.getAttributeName());
                if (types)
                    xml.append(" Type=\"").append(def.getAttributeType().getCode()).append("\"");
                xml.append(">").append(escape(text(values[v])));
                xml.append("</RichAtt:").append(def.getAttributeName()).append(">");
            }
        }
        xml.append("</RichObject:").append(clazz.getClassName()).append(">");
    }

    private static String idText(Object id) {
        if (id instanceof byte[]) {
            try {
                return new String((byte[]) id, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String((byte[]) id);
            }
        }
        return id.toString();
    }

    private static String escape(String s) {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Reads a rich document written by getXml(true): its classes, attribute types,
     * multi-valuation (an attribute repeated inside one object), relations and instances. An
     * instance's ID comes back as the UTF-8 bytes of its UUID text.
     * @return the replica, or null when the text is no replica
     */
    public static Replica readFromXmlString(String xml) {
        Element group = null;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            NodeList groups = doc.getDocumentElement().getElementsByTagName("Group");
            if (groups.getLength() > 0)
                group = (Element) groups.item(0);
        } catch (Exception e) {
            return null;
        }
        if (group == null)
            return null;
        Replica replica = new Replica();
        replica.setName(group.getAttribute("Name"));
        String type = group.getAttribute("Type");
        if (type.equals("STAT")) {
            Element status = child(group, "Status");
            if (status == null)
                return null;
            Instance i = replica.define(STATUS_CLASS, "Message", AttributeType.String);
            replica.define(STATUS_CLASS, "Code", AttributeType.String);
            i.setValue("Code", status.getAttribute("Code"));
            i.setValue("Message", status.getTextContent());
        } else if (type.equals("DATA")) {
            Element data = child(group, "Data");
            if (data == null)
                return null;
            Instance i = replica.define(DATA_CLASS, "Stream", AttributeType.Binary);
            i.setValue("Stream", Base64.getMimeDecoder().decode(data.getTextContent()));
        } else if (type.equals("OBJ")) {
            Vector objects = richObjects(group);
            for (int i = 0; i < objects.size(); i++)
                replica.readClass((Element) objects.elementAt(i));
            for (int i = 0; i < objects.size(); i++)
                replica.readInstance((Element) objects.elementAt(i), false);
        } else {
            return null;
        }
        return replica;
    }

    // The class of a status or data replica with one attribute; its instance on the first call
    private Instance define(String className, String att, AttributeType type) {
        Model model = model(className);
        if (model.getInstances().getCount() == 0)
            model.createInstance();
        model.getClassDef().getAttributes().add(new AttributeDef(att, type));
        return first(model);
    }

    // The model of the class of this name, added on first use
    private Model model(String className) {
        Model model = models.getItem(className);
        if (model == null) {
            model = new Model(new ClassDef(className));
            models.add(model);
        }
        return model;
    }

    // The relation a nested RichObject belongs to
    private static String relation(Element object) {
        return object.hasAttribute(RELATION) ? object.getAttribute(RELATION) : "GWRELATION";
    }

    private static Element child(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static Vector richObjects(Element parent) {
        Vector objects = new Vector();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && ((Element) node).getTagName().startsWith("RichObject:"))
                objects.addElement(node);
        }
        return objects;
    }

    private static String localName(Element element) {
        String tag = element.getTagName();
        return tag.substring(tag.indexOf(':') + 1);
    }

    // Schema pass: the class of this object and, recursively, of its related objects
    private ClassDef readClass(Element object) {
        Model model = model(localName(object));
        AttributeDefList defs = model.getClassDef().getAttributes();
        Hashtable seen = new Hashtable();
        NodeList nodes = object.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element element = (Element) nodes.item(i);
            String attName = localName(element);
            AttributeType type = null;
            String target = null;
            if (element.getTagName().startsWith("RichAtt:")) {
                String code = element.getAttribute("Type");
                type = code.equals("NUM") ? AttributeType.Double
                        : code.equals("INT") ? AttributeType.Integer
                        : code.equals("BIN") ? AttributeType.Binary : AttributeType.String;
            } else if (element.getTagName().startsWith("RichObject:")) {
                target = readClass(element).getClassName();
                attName = relation(element);
                type = AttributeType.Relationship;
            } else {
                continue;
            }
            AttributeDef def = defs.getItem(attName);
            if (def == null) {
                def = new AttributeDef(attName, type);
                if (type == AttributeType.Relationship) {
                    def.setAggregationType(AggregationType.Composition);
                    def.setMultiValuation(true);
                }
                defs.add(def);
            } else if (type != AttributeType.Relationship && seen.containsKey(attName)) {
                def.setMultiValuation(true);
            }
            seen.put(attName, attName);
            if (target != null) {
                Vector targets = new Vector();
                String[] names = def.getTargetNames();
                for (int t = 0; names != null && t < names.length; t++)
                    targets.addElement(names[t]);
                if (!targets.contains(target))
                    targets.addElement(target);
                String[] all = new String[targets.size()];
                targets.copyInto(all);
                def.setTargetNames(all);
            }
        }
        return model.getClassDef();
    }

    // Instance pass: related instances live only inside their parent
    private Instance readInstance(Element object, boolean related) {
        Model model = models.getItem(localName(object));
        Instance instance = model.createInstance();
        if (related)
            model.getInstances().remove(instance);
        if (object.hasAttribute("UUID")) {
            try {
                instance.setID(object.getAttribute("UUID").getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                instance.setID(object.getAttribute("UUID").getBytes());
            }
        }
        AttributeDefList defs = model.getClassDef().getAttributes();
        Hashtable values = new Hashtable();
        NodeList nodes = object.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element element = (Element) nodes.item(i);
            String attName;
            Object value;
            if (element.getTagName().startsWith("RichAtt:")) {
                attName = localName(element);
                value = value(defs.getItem(attName).getAttributeType(), element.getTextContent());
            } else if (element.getTagName().startsWith("RichObject:")) {
                attName = relation(element);
                value = readInstance(element, true);
            } else {
                continue;
            }
            Vector list = (Vector) values.get(attName);
            if (list == null) {
                list = new Vector();
                values.put(attName, list);
            }
            list.addElement(value);
        }
        for (int a = 0; a < defs.getCount(); a++) {
            AttributeDef def = defs.getItem(a);
            Vector list = (Vector) values.get(def.getAttributeName());
            if (list == null)
                continue;
            if (def.isMultiValuated()) {
                Object[] array = (Object[]) Array.newInstance(list.elementAt(0).getClass(), list.size());
                list.copyInto(array);
                instance.setValue(def.getAttributeName(), array);
            } else {
                instance.setValue(def.getAttributeName(), list.elementAt(0));
            }
        }
        return instance;
    }

    private static Object value(AttributeType type, String text) {
        if (type == AttributeType.Double)
            return new Double(text);
        if (type == AttributeType.Integer)
            return new Integer(text);
        if (type == AttributeType.Binary)
            return Base64.getMimeDecoder().decode(text);
        return text;
    }

    //
    // XML Schema
    //

    /** An xs:element per class, its attributes in an xs:sequence, a relation as refs. */
    public String getXsd() {
        StringBuffer xsd = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xsd.append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">");
        for (int m = 0; m < models.getCount(); m++) {
            ClassDef clazz = models.getItem(m).getClassDef();
            xsd.append("<xs:element name=\"").append(clazz.getClassName()).append("\">");
            xsd.append("<xs:complexType><xs:sequence>");
            AttributeDefList atts = clazz.getAttributes();
            for (int a = 0; a < atts.getCount(); a++) {
                AttributeDef def = atts.getItem(a);
                AttributeType type = def.getAttributeType();
                if (type == AttributeType.Relationship) {
                    String[] targets = def.getTargetNames();
                    for (int t = 0; targets != null && t < targets.length; t++)
                        xsd.append("<xs:element ref=\"").append(targets[t])
                           .append("\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>");
                    continue;
                }
                xsd.append("<xs:element name=\"").append(def.getAttributeName()).append("\" type=\"")
                   .append(type == AttributeType.Double ? "xs:double"
                           : type == AttributeType.Integer ? "xs:int"
                           : type == AttributeType.Binary ? "xs:base64Binary" : "xs:string")
                   .append("\" minOccurs=\"0\"");
                if (def.isMultiValuated())
                    xsd.append(" maxOccurs=\"unbounded\"");
                xsd.append("/>");
            }
            xsd.append("</xs:sequence></xs:complexType></xs:element>");
        }
        xsd.append("</xs:schema>");
        return xsd.toString();
    }
}

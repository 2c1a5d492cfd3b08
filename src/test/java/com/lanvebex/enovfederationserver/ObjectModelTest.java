/*
 * Exercises the FF model through its public API: attributes and values, objects and their IDs,
 * groups and responses, requests, FFDesc schema descriptions and ETLTransform rules. Each test
 * builds its own fixtures; names lists attribute names in order, and kinds builds a group of Item
 * objects. Two tests run a class's main through Mains.run and check the printed text.
 */
package com.lanvebex.enovfederationserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The FF object model, FFRequest, FFDesc and ETLTransform.
 */
public class ObjectModelTest {

    /**
     * Joins the attribute names with commas in Vector order; an empty Vector gives "". Every
     * element must be an FFAtt.
     */
    static String names(Vector atts) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < atts.size(); i++)
            sb.append(i > 0 ? "," : "").append(((FFAtt) atts.elementAt(i)).getName());
        return sb.toString();
    }

    @Test
    public void attributesValuesAndData() {
        FFAtt att = new FFAtt("Name", "v");
        // A two-argument FFAtt defaults its operator to EQ.
        assertEquals("EQ", att.getValue().getOper());
        assertEquals("LK", new FFAtt("Name", "v*", "STR", "LK").getValue().getOper());
        att.addValue(new FFValue("w"));
        assertEquals(2, att.getValues().size());
        // setValue is expected to make "z" the value getValue returns.
        att.setValue(new FFValue("z"));
        assertEquals("z", att.getValue().getValue());

        // A byte[] value gives type BIN and is stored Base64-encoded, marked by the ENC attribute;
        // getData returns the original bytes.
        FFAtt blob = new FFAtt("Blob", "abc".getBytes());
        assertEquals("BIN", blob.getType());
        assertTrue(blob.getValue().isBinary());
        assertEquals("Base64", blob.getValue().getElement().getAttribute("ENC"));
        assertEquals("abc", new String(blob.getValue().getData()));
        // Adding a binary value to a STR attribute switches the attribute's type to BIN.
        att.addValue(new FFValue("x".getBytes()));
        assertEquals("BIN", att.getType());

        FFData data = new FFData("abcdef".getBytes());
        assertEquals("abcdef", new String(data.getData()));
        assertEquals(6, data.getSize());

        // The name is normalized, so "ROLE" becomes "Role", yet hasName still matches the
        // upper-case form. The third argument is what getData returns.
        FFParam param = new FFParam("ROLE", "lead", "text");
        assertEquals("Role", param.getName());
        assertTrue(param.hasName("ROLE"));
        assertEquals("lead", param.getValue());
        assertEquals("text", param.getData());
    }

    @Test
    public void objectsMergeAttributesAndBuildTheirId() throws Exception {
        FFObject obj = new FFObject("Person");
        // There is no ID until the object has attributes.
        assertNull(obj.getID());
        obj.addAtt(new FFAtt("FirstName", "Brian"));
        // A repeated name merges into one attribute with two values, so the object holds two
        // attributes.
        obj.addAtt(new FFAtt("FirstName", "Steve"));
        obj.addAtt(new FFAtt("City", "Rome"));
        assertEquals(2, obj.getAtts().size());
        assertEquals(2, obj.getAtt("FirstName").getValues().size());

        // getID returns the ID object's XML as UTF-8 bytes. With no key attribute, the ID holds
        // every attribute.
        FFObject id = new FFObject(new StringReader(new String(obj.getID(), "UTF-8")));
        assertEquals("FirstName,City", names(id.getAtts()));
        FFAtt key = new FFAtt("GID", "8000");
        // Once a key attribute exists, the ID holds only the key attributes.
        key.setKey(true);
        obj.addAtt(key);
        id = new FFObject(new StringReader(new String(obj.getID(), "UTF-8")));
        assertEquals("GID", names(id.getAtts()));
        // A UUID meta takes priority: the ID then holds no attributes, only the meta, which is
        // read back under the normalized name "Uuid".
        obj.addMeta("UUID", "0123");
        id = new FFObject(new StringReader(new String(obj.getID(), "UTF-8")));
        assertEquals(0, id.getAtts().size());
        assertEquals("0123", id.getMetaValue("Uuid"));

        // a meta saved with no value reads back as ""
        obj.addMeta("Note", null);
        FFObject back = new FFObject(new StringReader(obj.toXML()));
        assertEquals("", back.getMetaValue("Note"));
        // The single-value, list and hash accessors all agree on the empty value.
        assertEquals("", back.getMetaValues("Note").elementAt(0));
        assertEquals("", back.getMetaHash().get("Note"));
    }

    @Test
    public void groupsAndResponses() throws Exception {
        FFGroup group = new FFGroup(FFGroup.Type_Object, "G");
        // A new group's status code is -1 until set, and a second setStatusMsg replaces the first
        // message.
        assertEquals(-1, group.getStatusCode());
        group.setStatusCode(0);
        group.setStatusMsg("fine");
        group.setStatusMsg("all fine");
        assertEquals(0, group.getStatusCode());
        assertEquals("all fine", group.getStatusMsg());
        group.addObject(new FFObject("A"));
        group.addObject(new FFObject("B"));
        assertEquals(2, group.getSize());

        FFGroup data = new FFGroup(FFGroup.Type_Data, "D");
        data.setData(new FFData("12345678".getBytes()));
        assertEquals("12345678", new String(data.getData().getData()));
        assertEquals(9, data.getSize());
        // A STAT group has size -1, and a STAT group parsed without a code reports -1.
        assertEquals(-1, new FFGroup(FFGroup.Type_Status).getSize());
        assertEquals(-1, new FFGroup(new StringReader("<FFGroup TYPE=\"STAT\"><STAT/></FFGroup>")).getStatusCode());

        FFResponse response = new FFResponse();
        response.setGroup(group);
        // A second setGroup replaces the first, so only one FFGroup element remains.
        response.setGroup(data);
        assertEquals(1, response.getElement().getElementsByTagName("FFGroup").getLength());
        assertEquals("D", response.getGroup().getName());

        // A response built from an exception holds a STAT group named after the exception's class,
        // with the exception's toString as its message.
        FFGroup failed = new FFResponse(new IllegalStateException("bad")).getGroup();
        assertEquals("STAT", failed.getType());
        assertEquals("java.lang.IllegalStateException", failed.getName());
        assertEquals("java.lang.IllegalStateException: bad", failed.getStatusMsg());
    }

    @Test
    public void requestAttributesParamsContextsAndPassword() {
        FFRequest req = new FFRequest("QUERY", "Part");
        // The action is normalized to mixed case.
        assertEquals("Query", req.getAction());
        req.addOutputAtt(new FFAtt("Part.Revision"));
        req.addOutputAtt(new FFAtt("Doc:Title"));
        req.addOutputAtt(new FFAtt("Cost"));
        req.addOutputAtt(new FFAtt("Cost"));
        // With no prefix given, names qualified by the request's own object (Part.) are stripped,
        // names of another object (Doc:) are left out, and the duplicate Cost is listed once.
        // "Doc" selects that object's names stripped of the prefix, and "*" lists all names raw.
        assertEquals("Revision,Cost", names(req.getOutputAtts()));
        assertEquals("Title", names(req.getOutputAtts("Doc")));
        assertEquals("Part.Revision,Doc:Title,Cost", names(req.getOutputAtts("*")));
        assertEquals("Title", req.getOutputAtt("Doc", "Title").getName());
        // new String("*") shows that the wildcard is recognized by its content, not by identity
        // with a literal.
        assertEquals("Doc:Title", req.getOutputAtt(new String("*"), "Title").getName());
        assertEquals("Title", req.getOutputAtt("Doc", new String("*")).getName());

        req.addInputAtt(new FFAtt("Number", "1"));
        req.addInputAtt(new FFAtt("Number", "2"));
        // Input attributes with the same name merge into one attribute with several values.
        assertEquals(2, req.getInputAtt("Number").getValues().size());
        req.addInputParam(new FFParam("MAX", "10"));
        assertEquals("10", req.getInputParamValue("Max"));
        // Parameter lookup uses the normalized name, and the two-argument form returns its default
        // when the parameter is missing.
        assertEquals("none", req.getInputParamValue("Min", "none"));

        assertNull(req.getUserContextFilter());
        req.addUserContext("ROLE", "rockin'");
        req.addUserContext("site", "A");
        // Contexts are joined with " and ", each value single-quoted with inner quotes doubled;
        // the all-caps key ROLE becomes Role, while "site" is kept as given.
        assertEquals("Role='rockin''' and site='A'", req.getUserContextFilter());
        assertEquals("rockin'", req.getUserContext("ROLE"));

        req.setUser("tester");
        req.setPassword("bar");
        // The password is stored Base64-encoded in the AUTH element's PASSWORD attribute, and
        // getPassword decodes it back.
        assertEquals("YmFy", req.getElementByXPath("INPUT/AUTH").getAttribute("PASSWORD"));
        assertEquals("bar", req.getPassword());
        assertEquals("tester", req.getUser());
    }

    @Test
    public void requestConditions() {
        FFRequest req = new FFRequest("Select", "Part");
        FFCond first = new FFCond(FFCond.TYPE_ALL);
        first.addAtt(new FFAtt("Revision"));
        FFAtt link = (FFAtt) first.getAtts().elementAt(0);
        // The test expects a valueless condition attribute carrying this Correlated meta to make
        // the request correlated.
        link.addMeta("Correlated", "Doc.Part");
        req.setCondition(first);
        FFCond second = new FFCond(FFCond.TYPE_ANY);
        // A second setCondition returns its argument but leaves the first condition in place, so
        // the type stays ALL.
        assertTrue(req.setCondition(second) == second);
        assertEquals("ALL", req.getCondition().getType());
        assertTrue(req.isCorrelatedQuery());

        FFCond alt = new FFCond(FFCond.TYPE_ANY);
        alt.addAtt(new FFAtt("Cost", "5"));
        req.setNamedCond(alt, "ALT");
        // Setting the same name twice keeps one named condition: the default plus ALT makes two
        // FFCond elements, found by the normalized name "Alt".
        req.setNamedCond(alt, "ALT");
        assertEquals(2, req.getElementsByTag("FFCond").size());
        assertEquals("ANY", req.getNamedCond("Alt").getType());

        // the default condition's names join the output atts, once each, when there are some
        req.addCondToOutputAtts();
        assertEquals("", names(req.getOutputAtts()));
        req.addOutputAtt(new FFAtt("Number"));
        req.addCondToOutputAtts();
        req.addCondToOutputAtts();
        // Revision joins after Number only once, even though the call is repeated.
        assertEquals("Number,Revision", names(req.getOutputAtts()));

        req.deleteCondition();
        FFCond valued = new FFCond(FFCond.TYPE_ALL);
        valued.addAtt(new FFAtt("Revision", "A"));
        req.setCondition(valued);
        // After deleteCondition, a condition whose attribute has a value is not correlated, and
        // neither is an Insert with no condition.
        assertFalse(req.isCorrelatedQuery());
        assertFalse(new FFRequest("Insert", "Part").isCorrelatedQuery());
    }

    @Test
    public void requestMainSerializesARequestFile() throws Exception {
        FFRequest req = new FFRequest("Query", "Part");
        req.addOutputAtt(new FFAtt("Number"));
        File xml = Mains.write(".xml", req.toXML());
        File ser = File.createTempFile("fftest", ".ser");
        ser.deleteOnExit();
        // main takes the request file, the output file and a repeat count; it prints a count
        // summary followed by the request's SQL.
        String out = Mains.run(FFRequest.class, new String[] {xml.getPath(), ser.getPath(), "3"});
        assertTrue(out, out.startsWith("Serialized 3 requests in "));
        assertTrue(out, out.indexOf("SELECT Number FROM Part") > 0);
        assertTrue(ser.length() > 0);
    }

    @Test
    public void descriptionsOfProcessesAttributesAndObjects() throws Exception {
        String wsdl = "<definitions><message name=\"Query-Request\"/><message name=\"Query-Response\"/>"
            + "<message name=\"Update-Request\"/><portType name=\"P\"><operation name=\"Query\"/><operation name=\"Update\"/></portType>"
            + "<binding name=\"B\"><operation name=\"Query\"/><operation name=\"Update\"/></binding></definitions>";
        FFDesc process = new FFDesc(new StringReader(wsdl), FFDesc.PROCESS_WSDL);
        // Operation names come back in document order; the per-process WSDL keeps only Query's
        // messages, and an unknown process gives null.
        assertEquals(Arrays.asList(new String[] {"Query", "Update"}), process.getProcesses());
        String query = process.getProcessWSDL("Query");
        assertTrue(query, query.indexOf("Query-Response") > 0 && query.indexOf("Update") < 0);
        assertNull(process.getProcessWSDL("Delete"));

        String schema = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>";
        FFDesc atts = new FFDesc(new StringReader(schema), FFDesc.ATTRIBUTE_SCHEMA);
        FFAtt cost = new FFAtt("Cost", null, "NUM");
        assertTrue(atts.addAttPool(cost));
        // NUM maps to xs:double. Adding the same attribute again fails, setAttPool replaces it and
        // leaves one element, and an attribute schema refuses objects.
        assertEquals("xs:double", ((org.w3c.dom.Element) atts.getElement().getElementsByTagName("xs:element").item(0)).getAttribute("type"));
        assertFalse(atts.addAttPool(cost));
        assertTrue(atts.setAttPool(cost));
        assertEquals(1, atts.getElement().getElementsByTagName("xs:element").getLength());
        assertTrue(atts.deleteAtt(cost));
        assertFalse(atts.exists("Cost"));
        assertFalse(atts.addObject(new FFObject("Part")));

        FFDesc objects = new FFDesc(new StringReader(schema), FFDesc.OBJECT_SCHEMA);
        FFObject part = new FFObject("Part");
        part.addAtt(cost);
        assertTrue(objects.addObject(part));
        assertFalse(objects.addObject(part));
        assertFalse(objects.addAttObject(cost, part));
        assertTrue(objects.setAttObject(cost, part));
        assertTrue(objects.addAttObject(new FFAtt("Color"), "Part"));
        // The three elements are Part, Cost and Color; addAttObject accepts the object either as
        // an FFObject or by its type name.
        assertEquals(3, objects.getElement().getElementsByTagName("xs:element").getLength());
        assertTrue(objects.deleteObject(part));
        assertFalse(objects.exists("Part"));
        // An object schema refuses pool attributes and, not being a process WSDL, lists no
        // processes.
        assertFalse(objects.addAttPool(cost));
        assertTrue(objects.getProcesses().isEmpty());

        // With no arguments, main prints a sample schema.
        String out = Mains.run(FFDesc.class, new String[0]);
        assertTrue(out, out.indexOf("<xs:element ref=\"FFAtt:Needles\"/>") > 0);
    }

    static FFGroup kinds(String name, String[] kinds) {
        FFGroup group = new FFGroup(FFGroup.Type_Object, name);
        for (int i = 0; i < kinds.length; i++) {
            FFObject obj = new FFObject("Item");
            obj.addAtt(new FFAtt("Kind", kinds[i]));
            group.addObject(obj);
        }
        return group;
    }

    @Test
    public void etlRulesTransformOneAndTwoGroups() throws Exception {
        ETLTransform etl = new ETLTransform();
        etl.setGroup(kinds("Host", new String[] {"A", "B", "A"}));
        // transform returns the number of output groups, each held as an XML string; "keep" leaves
        // two of the three Items. An unknown rule gives 0.
        assertEquals(1, etl.transform("keep"));
        FFGroup out = new FFGroup(new StringReader((String) etl.getOutputGroups().elementAt(0)));
        assertEquals(2, out.getSize());
        assertEquals(0, etl.transform("nowhere"));
        // The static form reports an unknown rule as a STAT group named after
        // NoSuchElementException.
        FFGroup failed = ETLTransform.transform("nowhere", kinds("Host", new String[] {"A"}), null);
        assertEquals("java.util.NoSuchElementException", failed.getName());

        FFGroup merged = ETLTransform.transform("keep", kinds("Host", new String[] {"A"}),
                                                kinds("Remote", new String[] {"B", "C"}), null);
        // The two-group form keeps the host group's name and holds the objects of both groups, 1 +
        // 2 = 3.
        assertEquals("Host", merged.getName());
        assertEquals(3, merged.getSize());
        etl.addGroup(kinds("Remote", new String[] {"C"}));
        // After addGroup, the rule still yields one output group.
        assertEquals(1, etl.transform("keep"));
    }
}

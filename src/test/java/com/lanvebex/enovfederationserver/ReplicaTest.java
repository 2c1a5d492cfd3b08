package com.lanvebex.enovfederationserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvebex.enovfederationserver.util.DOM;
import com.lanvebex.enovfederationserver.util.ReplicaUtils;

import java.util.Vector;

import org.junit.Test;

/**
 * Replica and rich XML jobs: ReplicaUtils conversions, FFResponse rich XML, SoapResponse.
 */
public class ReplicaTest {

    // Two Parts: an INT, a NUM, a two-valued STR, a BIN value and a nested Doc sub-object
    static FFGroup parts() {
        FFGroup group = new FFGroup(FFGroup.Type_Object, "Query");
        for (int i = 1; i <= 2; i++) {
            FFObject part = new FFObject("Part");
            FFAtt key = new FFAtt("Number", "P" + i);
            key.setKey(true);
            part.addAtt(key);
            part.addAtt(new FFAtt("Qty", "" + (10 * i), FFAtt.TYPE_INTEGER));
            part.addAtt(new FFAtt("Cost", i + ".5", FFAtt.TYPE_NUMBER));
            FFAtt colors = part.addAtt(new FFAtt("Color", "red"));
            colors.addValue(new FFValue("blue" + i));
            part.addAtt(new FFAtt("Blob", ("bytes" + i).getBytes()));
            FFObject doc = part.addObject(new FFObject("Doc"));
            doc.addAtt(new FFAtt("Title", "Spec " + i));
            group.addObject(part);
        }
        return group;
    }

    static String values(FFAtt att) {
        StringBuffer sb = new StringBuffer();
        Vector values = att.getValues();
        for (int i = 0; i < values.size(); i++) {
            FFValue v = (FFValue) values.elementAt(i);
            sb.append(i > 0 ? "," : "").append(v.isBinary() ? new String(v.getData()) : v.getValue());
        }
        return sb.toString();
    }

    @Test
    public void groupToReplicaAndBack() {
        FFGroup group = parts();
        String xml = ReplicaUtils.convertFFGroup2Replica(group);
        assertTrue(xml, xml.indexOf("<Group Type=\"OBJ\" Name=\"Query\">") > 0);

        FFGroup back = ReplicaUtils.convertReplica2FFGroup(xml);
        assertEquals(0, back.getStatusCode());
        assertEquals("Query", back.getName());
        Vector objects = back.getObjects();
        assertEquals(2, objects.size());
        for (int i = 1; i <= 2; i++) {
            FFObject part = (FFObject) objects.elementAt(i - 1);
            assertEquals("Part", part.getType());
            assertEquals("P" + i, values(part.getAtt("Number")));
            assertEquals("INT", part.getAtt("Qty").getType());
            assertEquals("" + (10 * i), values(part.getAtt("Qty")));
            assertEquals("NUM", part.getAtt("Cost").getType());
            assertEquals(i + ".5", values(part.getAtt("Cost")));
            assertEquals("STR", part.getAtt("Color").getType());
            assertEquals("red,blue" + i, values(part.getAtt("Color")));
            assertEquals("BIN", part.getAtt("Blob").getType());
            assertEquals("bytes" + i, values(part.getAtt("Blob")));
            FFObject doc = (FFObject) part.getObjects().elementAt(0);
            assertEquals("Doc", doc.getType());
            assertEquals("Spec " + i, values(doc.getAtt("Title")));
            // the ID is the key attribute's FFObject XML
            FFObject id = ReplicaUtils.uid2FFObject(part.getMetaValue("UUID"));
            assertEquals("P" + i, values(id.getAtt("Number")));
        }

        // a Part without the multi-valued Color reads back with an empty Color
        FFObject bare = new FFObject("Part");
        bare.addAtt(new FFAtt("Number", "P3"));
        group.addObject(bare);
        back = ReplicaUtils.convertReplica2FFGroup(ReplicaUtils.convertFFGroup2Replica(group));
        assertEquals("", values(((FFObject) back.getObjects().elementAt(2)).getAtt("Color")));
    }

    @Test
    public void replicaErrorsAreReportedInAStatusGroup() {
        FFGroup none = ReplicaUtils.convertReplica2FFGroup(null);
        assertEquals(FFGroup.Type_Status, none.getType());
        assertTrue(none.getName().endsWith("ArgumentNullException"));

        FFGroup bad = ReplicaUtils.convertReplica2FFGroup("<Nothing/>");
        assertEquals(FFGroup.Type_Status, bad.getType());
        assertTrue(bad.getStatusMsg(), bad.getStatusMsg().endsWith("ArgumentException: Invalid Replica XML Stream"));
    }

    @Test
    public void richObjectDocumentToReplicaXmlAndSchema() throws Exception {
        String rich = "<Rich><Group Type=\"OBJ\" Name=\"Cars\">"
            + "<RichObject:Car UUID=\"c1\"><RichAtt:Make Type=\"STR\">Ford</RichAtt:Make>"
            + "<RichAtt:Tag Type=\"STR\">a</RichAtt:Tag><RichAtt:Tag Type=\"STR\">b</RichAtt:Tag>"
            + "<RichAtt:Year Type=\"INT\">1999</RichAtt:Year>"
            + "<RichObject:Wheel><RichAtt:Size Type=\"NUM\">16.5</RichAtt:Size></RichObject:Wheel>"
            + "</RichObject:Car></Group></Rich>";
        String xml = ReplicaUtils.RO2ReplicaXML(DOM.toDOM(rich));
        FFGroup cars = FFResponse.fromRichXML(xml).getGroup();
        assertEquals("Cars", cars.getName());
        FFObject car = (FFObject) cars.getObjects().elementAt(0);
        assertEquals("Car", car.getType());
        assertEquals("Ford", values(car.getAtt("Make")));
        assertEquals("a,b", values(car.getAtt("Tag")));
        assertEquals("INT", car.getAtt("Year").getType());
        FFObject wheel = (FFObject) car.getObjects().elementAt(0);
        assertEquals("16.5", values(wheel.getAtt("Size")));

        String data = ReplicaUtils.RO2ReplicaXML(DOM.toDOM("<Rich><Group Type=\"DATA\" Name=\"B\"><Data>YWJj</Data></Group></Rich>"));
        assertEquals("abc", new String(FFResponse.fromRichXML(data).getGroup().getData().getData()));

        String xsd = ReplicaUtils.RO2ReplicaXSD(DOM.toDOM(rich));
        assertNotNull(DOM.toDOM(xsd));
        assertTrue(xsd, xsd.indexOf("<xs:element name=\"Car\">") >= 0);
        assertTrue(xsd, xsd.indexOf("<xs:element name=\"Wheel\">") >= 0);
        assertTrue(xsd, xsd.indexOf("name=\"Tag\" type=\"xs:string\" minOccurs=\"0\" maxOccurs=\"unbounded\"") > 0);
        assertTrue(xsd, xsd.indexOf("name=\"Make\" type=\"xs:string\" minOccurs=\"0\"/>") > 0);
        assertTrue(xsd, xsd.indexOf("name=\"Year\" type=\"xs:int\"") > 0);
    }

    @Test
    public void dataAndStatusGroupsToRichForm() throws Exception {
        FFGroup data = new FFGroup(FFGroup.Type_Data, "Blob");
        byte[] bytes = "stream of bytes\u0000\u00ff".getBytes("ISO-8859-1");
        data.setData(new FFData(bytes));
        String dataXml = ReplicaUtils.convertFFGroup2Replica(data);
        assertTrue(dataXml, dataXml.indexOf("<Group Type=\"DATA\" Name=\"Blob\"><Data Encoding=\"Base64\">"
            + new String(org.apache.xerces.utils.Base64.encode(bytes)) + "</Data>") > 0);
        FFGroup blob = FFResponse.fromRichXML(dataXml).getGroup();
        assertEquals("DATA", blob.getType());
        assertArrayEquals(bytes, blob.getData().getData());

        FFGroup stat = new FFGroup(FFGroup.Type_Status, "Failed");
        stat.setStatusCode(7);
        stat.setStatusMsg("no & such");
        String statXml = ReplicaUtils.convertFFGroup2Replica(stat);
        FFGroup back = FFResponse.fromRichXML(statXml).getGroup();
        assertEquals("STAT", back.getType());
        assertEquals(7, back.getStatusCode());
        assertEquals("no & such", back.getStatusMsg());
    }

    @Test
    public void responseRichXmlReadsBack() throws Exception {
        FFResponse response = new FFResponse();
        response.setGroup(parts());
        String rich = response.toRichXML();
        assertEquals("Replica", response.toRichDOM().getTagName());

        FFGroup group = FFResponse.fromRichXML(rich).getGroup();
        assertEquals("OBJ", group.getType());
        assertEquals("Query", group.getName());
        assertEquals(2, group.getSize());
        FFObject part = (FFObject) group.getObjects().elementAt(1);
        assertEquals("P2", values(part.getAtt("Number")));
        assertEquals("red,blue2", values(part.getAtt("Color")));
        assertEquals("Spec 2", values(((FFObject) part.getObjects().elementAt(0)).getAtt("Title")));
    }

    @Test
    public void soapResponseEnvelopeAndFault() throws Exception {
        FFResponse response = new FFResponse();
        response.setGroup(parts());
        String soap = SoapResponse.newInstance(response).toRichXML();
        int start = soap.indexOf("<![CDATA[") + 9;
        String inner = soap.substring(start, soap.indexOf("]]></return>"));
        assertTrue(soap.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope "));
        assertEquals(response.toRichXML(), inner);
        assertNotNull(DOM.toDOM(soap));

        String fault = new SoapResponse(new Exception("no such part")).toRichXML();
        assertTrue(fault, fault.indexOf("<SOAP-ENV:Fault><faultcode xsi:type=\"xsd:string\">SOAP-ENV:400</faultcode>"
            + "<faultstring xsi:type=\"xsd:string\">Bad Request</faultstring>"
            + "<detail xsi:type=\"xsd:string\">no such part</detail></SOAP-ENV:Fault>") > 0);
        String odd = new SoapResponse(new Exception("expected <b> & more")).toRichXML();
        assertEquals("expected <b> & more", DOM.toDOM(odd).getElementsByTagName("detail").item(0).getTextContent());
    }
}

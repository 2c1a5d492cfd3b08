/*
 * Checks how SoapRequest turns a SOAP envelope into FFRequest objects. toApplication splits the
 * body element's name at the hyphen into action and target, then sorts the children by prefix.
 * Param, Input, Output, Context, Cond and UUID become params, typed inputs, outputs, user context
 * and named conditions. toFederation instead takes every unprefixed child as a string input.
 * envelope wraps a body fragment in a fixed envelope, and atts flattens attributes with their
 * types and values for comparison.
 */
package com.lanvebex.enovfederationserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

/**
 * SOAP requests: toApplication, toFederation, body and wps2Internal.
 */
public class SoapRequestTest {

    static SoapRequest envelope(String request) throws Exception {
        return new SoapRequest(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\" xmlns:ns1=\"urn:ff\">"
            + "<SOAP-ENV:Body>" + request + "</SOAP-ENV:Body></SOAP-ENV:Envelope>"));
    }

    /**
     * Prints name:type, then the values after "=" separated by commas. The operator is printed
     * only when the value element has an OPER attribute, and binary values are printed from their
     * decoded bytes.
     */
    static String atts(Vector atts) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < atts.size(); i++) {
            FFAtt att = (FFAtt) atts.elementAt(i);
            sb.append(i > 0 ? " " : "").append(att.getName()).append(":").append(att.getType());
            Vector values = att.getValues();
            for (int j = 0; j < values.size(); j++) {
                FFValue v = (FFValue) values.elementAt(j);
                sb.append(j > 0 ? "," : "=").append(v.getElement().hasAttribute("OPER") ? v.getOper() : "")
                  .append(v.isBinary() ? new String(v.getData()) : v.getValue());
            }
        }
        return sb.toString();
    }

    @Test
    public void applicationRequestFromPrefixedChildren() throws Exception {
        // An escaped FFObject. The assertions expect its PartNumber attribute to join the byKey
        // condition and its Source meta to become an input param.
        String uuid = "&lt;FFObject TYPE=\"Part\"&gt;&lt;FFAtt NAME=\"PartNumber\"&gt;&lt;FFValue&gt;P1&lt;/FFValue&gt;"
            + "&lt;/FFAtt&gt;&lt;FFMeta NAME=\"Source\"&gt;PDM&lt;/FFMeta&gt;&lt;/FFObject&gt;";
        SoapRequest soap = envelope("<ns1:Query-Part>"
            + "<Param:Max>10</Param:Max>"
            + "<Input:Name xsi:type=\"xsd:string\">bolt</Input:Name><Qty xsi:type=\"xsd:long\">4</Qty>"
            + "<Input:Cost xsi:type=\"xsd:double\">2.5</Input:Cost><Input:Blob xsi:type=\"xsd:base64\">YWJj</Input:Blob>"
            + "<Output:Revision/><Context:ROLE>Team Lead</Context:ROLE>"
            + "<Cond:null>A&lt;1</Cond:null><Cond:null>B&lt;=2</Cond:null><Cond:null>C&lt;&gt;3</Cond:null>"
            + "<Cond:null>D&gt;4</Cond:null><Cond:null>E&gt;=5</Cond:null><Cond:null>F&gt;&lt;6</Cond:null>"
            + "<Cond:null>G=7</Cond:null><Cond:null>G==8</Cond:null><Cond:null>H=~9*</Cond:null>"
            + "<Cond:null>I!10</Cond:null><Cond:null>J!=11</Cond:null><Cond:null>K~12</Cond:null><Cond:null>L~=13</Cond:null>"
            + "<Cond:byKey>Revision=B</Cond:byKey><UUID:byKey>" + uuid + "</UUID:byKey>"
            + "</ns1:Query-Part>");
        FFRequest app = soap.toApplication();
        assertEquals("Query Part APP", app.getAction() + " " + app.getTarget() + " " + app.getType());
        assertEquals("10", app.getInputParamValue("Max"));
        assertEquals("PDM", app.getInputParamValue("Source"));
        // xsi:type maps string to STR, long to INT, double to NUM and base64 to BIN. The
        // unprefixed Qty still counts as an input.
        assertEquals("Name:STR=bolt Qty:INT=4 Cost:NUM=2.5 Blob:BIN=abc", atts(app.getInputAtts()));
        assertEquals("Revision:STR", atts(app.getOutputAtts()));
        // The context name ROLE is mixed-cased to Role and its value is single-quoted.
        assertEquals("Role='Team Lead'", app.getUserContextFilter());
        assertEquals("ALL", app.getCondition().getType());
        // Each Cond text is read as name, operator, value. < gives LT, <= LE, > GT and >= GE. <>,
        // ><, ! and != all give NE; = and == give EQ; =~, ~ and ~= give LK. The two G conditions
        // become one attribute with two values. Cond:null is the unnamed condition, of type ALL.
        assertEquals("A:STR=LT1 B:STR=LE2 C:STR=NE3 D:STR=GT4 E:STR=GE5 F:STR=NE6 G:STR=EQ7,EQ8 H:STR=LK9*"
            + " I:STR=NE10 J:STR=NE11 K:STR=LK12 L:STR=LK13", atts(app.getCondition().getAtts()));
        assertEquals("Revision:STR=EQB PartNumber:=P1", atts(app.getNamedCond("byKey").getAtts()));

        // carried on to SQL
        assertTrue(app.toSQL(), app.toSQL().startsWith("SELECT Revision FROM Part WHERE (A < '1' AND B <= '2'"));

        // a condition without an operator is thrown to the caller, not a partial request
        try {
            envelope("<ns1:Query-Part><Input:Name>bolt</Input:Name><Cond:null>A=1</Cond:null>"
                + "<Cond:bad>noop</Cond:bad></ns1:Query-Part>").toApplication();
            // Reached only if toApplication returns normally instead of throwing.
            fail("no IOException");
        } catch (IOException expected) {
        }
    }

    @Test
    public void federationRequestAndBody() throws Exception {
        // Unprefixed children become string inputs, and the empty Empty element gives an attribute
        // without a value. The output class equals the target.
        SoapRequest soap = envelope("<ns1:Query-Part><PartNumber>12345</PartNumber><Revision>A</Revision><Empty/></ns1:Query-Part>");
        FFRequest fed = soap.toFederation();
        assertEquals("Query Part APP Part", fed.getAction() + " " + fed.getTarget() + " " + fed.getType() + " " + fed.getOutputClass());
        assertEquals("PartNumber:STR=12345 Revision:STR=A Empty:STR", atts(fed.getInputAtts()));
        // body returns the SOAP body's content: the request element is included but the Envelope
        // is not.
        assertTrue(soap.body(), soap.body().indexOf("<ns1:Query-Part") > 0 && soap.body().indexOf("<Envelope") < 0);

        // wps2Internal gives the same request as toFederation when the element name has a hyphen.
        assertEquals(fed.toXML(), soap.wps2Internal().toXML());
        // Repeated names merge into one attribute whose values keep document order. Repeated empty
        // Note elements collapse into a single valueless attribute.
        SoapRequest repeated = envelope("<ns1:Query-Part><PartNumber>1</PartNumber><Revision>A</Revision>"
            + "<PartNumber>2</PartNumber><Note/><Note/></ns1:Query-Part>");
        assertEquals("PartNumber:STR=1,2 Revision:STR=A Note:STR", atts(repeated.toFederation().getInputAtts()));
        assertEquals(repeated.toFederation().toXML(), repeated.wps2Internal().toXML());

        // Without a hyphen there is no target, so the placeholder "What?" is used with type FED.
        FFRequest fanned = envelope("<ns1:Query><Name>x</Name></ns1:Query>").wps2Internal();
        assertEquals("Query What? FED", fanned.getAction() + " " + fanned.getTarget() + " " + fanned.getType());

        // For Describe, the target and the only input param both come from the last child, Truck,
        // not from Car.
        FFRequest describe = envelope("<ns1:Describe><Car>c</Car><Truck>t</Truck></ns1:Describe>").toFederation();
        assertEquals("Truck FED", describe.getTarget() + " " + describe.getType());
        assertEquals("t", describe.getInputParamValue("Truck"));
        assertEquals(1, describe.getInputParams().size());
    }
}

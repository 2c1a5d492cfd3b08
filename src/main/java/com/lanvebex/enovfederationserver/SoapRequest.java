/*
 * Turns a SOAP request envelope into the framework's internal FFRequest form. The request element
 * is the grandchild of the document root. Its tag, such as ns1:Describe-Car, gives the action and
 * target, and its child elements become parameters, attributes, user context or conditions.
 * toApplication is the full mapping: it hands UUID and Cond children to parseUUIDCond and
 * parseSoapCond, which share per-name tables so that repeated conditions on one name merge into a
 * single FFCond. toFederation is a simpler mapping, wps2Internal goes through an XSL transform
 * instead, and main runs a file through toApplication.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** The SoapRequest object handles SOAP requests from the Portal
 */
public class SoapRequest extends FFRequest {
    /**
     * Opening half of a SOAP envelope whose body is a sendRequest call with a single string input;
     * suffix closes the same elements in reverse order.
     */
    private String prefix = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<SOAP-ENV:Envelope " +
            "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\" " +
            "xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\">" +
            "<SOAP-ENV:Body>" +
            "<ns1:sendRequest " +
            "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
            "xmlns:ns1=\"urn:federationframework-send-request\">" +
            "<input xsi:type=\"xsd:string\">";
    private String suffix = "</input>" +
                            "</ns1:sendRequest>" +
                            "</SOAP-ENV:Body>" +
                            "</SOAP-ENV:Envelope>";

    public SoapRequest(String action, String target) {
        super(action, target);
    }
    public SoapRequest(String action, String target, String type) {
        super(action, target, type);
    }

    /**
     * Each of these constructors hands the source to FFRequest to be parsed as XML, so a malformed
     * document surfaces as SAXException and a read failure as IOException.
     */
    public SoapRequest(File xmlDoc) throws SAXException, IOException {
        super(xmlDoc);
    }
    public SoapRequest(URL xmlURL) throws SAXException, IOException {
        super(xmlURL);
    }
    public SoapRequest(InputStream xmlStream) throws SAXException, IOException {
        super(xmlStream);
    }
    public SoapRequest(Reader xmlReader) throws SAXException, IOException {
        super(xmlReader);
    }

    /** Convert this SOAP Request into a Federation Request
        @return  The Federation Request built from the SOAP body
     */
    public FFRequest toFederation() throws IOException, SAXException {
        FFRequest federation = null;
        String rAction, rTarget;

        // Scan the <Server-REQUEST>
        Element reqElement = getElementByXPath("./*/*");

        // Get name
        String svrTag = reqElement.getTagName(); // e.g., <ns1:Describe-Car>
        // For ns1:Describe-Car, dash is 8 and colon is 3, giving action Describe and target Car;
        // with no prefix colon is -1, so the action starts at index 0.
        int dash = svrTag.indexOf("-");          // position of '-'
        int colon = svrTag.indexOf(":");         // position of ':'
        String FANNED = "What?";

        // A tag with no dash, or one starting with a dash, is a federation-level request whose
        // target stays the FANNED placeholder unless a Describe child replaces it.
        if (dash > 0) {
            rAction = svrTag.substring(colon+1, dash);
            rTarget = svrTag.substring(dash+1);
            federation = new FFRequest(rAction, rTarget, "APP");

        } else {
            rAction = svrTag.substring(colon+1);
            federation = new FFRequest(rAction, FANNED, "FED");
        }

        NodeList kids = reqElement.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node kid = kids.item(i);
            if (kid.getNodeType() == Node.ELEMENT_NODE) {
                FFAtt att = null;
                Element attTag = (Element) kid;

                String nam = attTag.getNodeName();

                Node child = attTag.getFirstChild();
                // Only the first child node is read, so the value is the element's text when it
                // starts with text and null when it is empty or starts with an element.
                String val = (child == null ? null : child.getNodeValue());
                // For Describe every child element becomes an input parameter and also replaces
                // the target, so the last child element decides the target; other actions keep
                // each child as an input attribute.
                if (rAction.equals("Describe")) {
                    federation.setInputParam(new FFParam(nam, val));
                    federation.setTarget(nam);
                } else {
                    att = new FFAtt(nam, val);
                    federation.addInputAtt(att);
                }
            }
        }
        return federation;
    }

    /** Convert this SOAP Request into a Application Request
        @return  The Application Request built from the SOAP body, or null on failure
     */
    public FFRequest toApplication() throws IOException, SAXException {
        FFRequest  application = null;
        // Scan the <Server-REQUEST>
        String soapReq = "./*/*";
        // hCond maps a condition name to its FFCond and hAtts maps that name to a table of
        // attribute name to FFAtt, so children sharing a name feed one condition.
        Hashtable hAtts = new Hashtable();
        Hashtable hCond = new Hashtable();
        try {
            Element reqElement = getElementByXPath(soapReq);

            // Specific Attributes for the Application (e.g., input, filter)
            // Get name
            String svrTag = reqElement.getTagName(); // e.g., <ns1:Describe-Car>
            int dash = svrTag.indexOf("-");          // position of '-'
            int colon = svrTag.indexOf(":");         // position of ':'
            String rAction;
            String rTarget;
            if (dash > 0) {
                rAction = svrTag.substring(colon+1, dash);
                rTarget = svrTag.substring(dash+1);
                application = new FFRequest(rAction, rTarget, "APP");
            } else {
                rAction = svrTag.substring(colon+1);
                rTarget = "What?";
                application = new FFRequest(rAction, rTarget, "FED");
            }
            FFCond    ffCond = null;
            FFAtt     ffAtt;

            NodeList kids = reqElement.getChildNodes();
            for (int i = 0; i < kids.getLength(); i++) {
                Node kid = kids.item(i);
                if (kid.getNodeType() == Node.ELEMENT_NODE) {
                    Element tag = (Element) kid;

                    String ns = "";
                    String name = tag.getTagName();
                // namespace: Param, Input, Output, Context, UUID, Cond
                // attr: xsi:type="xsd:string"
                    String type = tag.getAttribute("xsi:type");
                    // With no xsi:type attribute getAttribute yields an empty string, no suffix
                    // matches and the type stays HUH; xsd:long, for example, maps to INT.
                    String atype = "HUH";
                    Node child = tag.getFirstChild();
                    String val = (child == null ? null : child.getNodeValue());
                    // A prefix such as Cond in Cond:color selects the handling below and is
                    // stripped from the name; an unprefixed tag keeps ns empty and is handled as
                    // input.
                    int colon2 = name.indexOf(":");
                    if (colon2 > 0) {
                        ns = name.substring(0, colon2);
                        name = name.substring(colon2+1);
                    }
                    // Map the xsi:type onto the attribute type
                    if (type.endsWith("string")) {
                        atype = "STR";
                    } else if (type.endsWith("int") || type.endsWith("long")) {
                        atype = "INT";
                    } else if (type.endsWith("float") || type.endsWith("double")) {
                        atype = "NUM";
                    } else if (type.endsWith("base64")) {
                        atype = "BIN";
                    }


                    if (ns.equals("Param")) {
                        application.addInputParam(new FFParam(name, val));
                    } else if (ns.equals("Input") || ns.equals("")) {
                        ffAtt = new FFAtt(name, val, atype);
                        // BIN attributes get Base64 encoding set on their value object.
                        if (atype == "BIN") {
                            ffAtt.getValue().setEncoding("Base64");
                        }
                        application.addInputAtt(ffAtt);
                    } else if (ns.equals("Output")) {
                        // Output children only name an attribute to return, so their content is
                        // ignored.
                        application.addOutputAtt(new FFAtt(name));
                    } else if (ns.equals("Context") && val != null) {
                        application.addUserContext(name, val);
                    } else if ((ns.equals("UUID") || ns.equals("Cond")) && val != null) {
                        if (name.equals("null")) {
                            name = null;
                        }
                        name = Tools.toMixedCase(name);
                        ffCond = (FFCond) hCond.get(name);
                        Hashtable hLocalAtts = (Hashtable) hAtts.get(name);
                        // The first child for a name creates an ALL condition, named only when the
                        // name is non-empty; later children with that name reuse it and its
                        // attribute table.
                        if (ffCond == null) {
                            ffCond = new FFCond("ALL");
                            if (name.length() > 0) {
                                ffCond.setName(name);
                            }
                            hCond.put(name, ffCond);
                        }
                        if (hLocalAtts == null) {
                            hLocalAtts = new Hashtable();
                            hAtts.put(name, hLocalAtts);
                        }
                        try {
                            if (ns.equals("UUID")) {
                                // Import the UUID into the Cond as attributes
                                parseUUIDCond(application, ffCond, val);
                            } else {
                                parseSoapCond(hLocalAtts, ffCond, val);
                            }
                        } catch (NoSuchElementException nse) {
                            System.err.println("Error parsing " + ns + "[" +
                                                    name + "]: ");
                            System.err.println(val);
                            // Text with no operator, such as just color, runs the tokenizer out of
                            // tokens; this is logged and rethrown as an IOException, which the
                            // RuntimeException handler below does not catch.
                            throw new IOException(nse.getMessage());
                        }
                    } else {
                        System.out.println("Unexpected element found! ns = '" + ns + "', tag = '" + name + "'");
                    }
                }
            }
            // Add conditions (may have different names)
            Enumeration enumerator = hCond.elements();
            // Conditions are applied in Hashtable order, which need not follow document order.
            while (enumerator.hasMoreElements()) {
                ffCond = (FFCond) enumerator.nextElement();
                application.setCondition(ffCond);
            }
        } catch(RuntimeException e) {
            // A condition or UUID that can't be parsed reaches the caller as its IOException
            // or SAXException
            e.printStackTrace();
        }
        // If a runtime exception happens before the request is built, this is null; otherwise it
        // is the request as filled up to the failure.
        return application;
    }

    private boolean parseUUIDCond(FFRequest application, FFCond ffCond, String xml) throws IOException, SAXException {
            // The UUID text is itself an XML document; its meta entries become input parameters of
            // the request and its attributes are added to the condition.
            FFObject uuid = new FFObject(new StringReader(xml)); // throws IOException, SAXException
            Hashtable hMetas = uuid.getMetaHash();
            Vector  vAtts = uuid.getAtts();
            String      mNam;
            String      mVal;
            Enumeration eArgs = hMetas.keys();
            while (eArgs.hasMoreElements()) {
                mNam = (String) eArgs.nextElement();
                mVal = (String) hMetas.get(mNam);
                application.addInputParam(new FFParam(mNam, mVal));
            }
            // Returns whether the UUID carried any attributes; with none, the condition is left
            // unchanged.
            boolean isUUID = vAtts.size() > 0;
            if (isUUID) {
                ffCond.addAtts(vAtts);
            }
            return isUUID;
    }

    /** Parse a single SOAP condition into the FFCond with a standard
        syntax of name<op>value, where <op> := < | <= | <> | = | == | =~ | ! | != | ~ | ~= | >= | >< | >
    */
    private boolean parseSoapCond(Hashtable hAtts, FFCond ffCond, String text) throws NoSuchElementException {
        FFAtt ffAtt = null;

        // Delimiters come back as tokens, so a two-character operator arrives as two tokens:
        // color=~red gives color, =, ~, red.
        StringTokenizer st = new StringTokenizer(text, "<=>~!", true);

        String name = st.nextToken();
        String o1 = st.nextToken();
        // o2 may be the first piece of the value, as in age<30 where it is 30; it only matters
        // when it is an operator character, since the value is cut from the text by position.
        String o2 = (st.hasMoreElements() ? st.nextToken() : "");
        String oper = "EQ";
        // pos starts just after the first operator character and moves one further when the second
        // belongs to the operator; for age>=30 it goes from 4 to 5, leaving value 30.
        int    pos = name.length() + o1.length();
        if (o1.equals("<")) {
            if (o2.equals(">")) {
                oper = "NE";
                pos++;
            } else if (o2.equals("=")) {
                oper = "LE";
                pos++;
            } else {
                oper = "LT";
            }
        } else if (o1.equals(">")) {
            if (o2.equals("=")) {
                oper = "GE";
                pos++;
            } else if (o2.equals("<")) {
                oper = "NE";
                pos++;
            } else {
                oper = "GT";
            }
        } else if (o1.equals("=")) {
            if (o2.equals("=")) {
                oper = "EQ";
                pos++;
            } else if (o2.equals("~")) {
                oper = "LK";
                pos++;
            } else {
                oper = "EQ";
            }
        } else if (o1.equals("!")) {
            if (o2.equals("=")) {
                oper = "NE";
                pos++;
            } else {
                oper = "NE";
            }
        } else if (o1.equals("~")) {
            if (o2.equals("=")) {
                oper = "LK";
                pos++;
            } else {
                oper = "LK";
            }
        } else {
            // Text that begins with an operator character is rejected here: for =5, name becomes =
            // and o1 becomes 5.
            System.err.println("Invalid condition: " + text);
            return false;
        }
        // The value keeps everything after the operator, including further operator characters, so
        // a<b<c gives LT with value b<c.
        String value = text.substring(pos);
        // Repeated EQ conditions on the same name add values to one attribute
        if ((ffAtt = (FFAtt) hAtts.get(name)) == null || oper.equals("EQ") == false) {
            ffAtt = ffCond.addAtt(new FFAtt(name, value, "STR", oper));
            hAtts.put(name, ffAtt);
        } else {
            FFValue ffVal = new FFValue(value);
            ffVal.setOper(oper);
            ffAtt.addValue(ffVal);
        }
        return true;
    }

    /** Convert this WPS Request into a Federation Request
        @return  The converted Request, or null on failure
     */
    public FFRequest wps2Internal() {
        String xslName = "Wps2Request.xsl";
        FFRequest  ffReq = null;
        try {
            // The stylesheet is loaded as text and applied to this request's element, and the
            // output is parsed as a new FFRequest; any failure leaves the result null.
            String xsl = XSLTransform.loadXSLCode(xslName);
            String text = XSLTransform.doXSLT(getElement(), new StringReader(xsl));
            ffReq = new FFRequest(new StringReader(text));
        } catch (IOException io) {
            // An IOException from any of the three steps is reported with this message.
            System.out.println("Cannot find XSLT file: " + xslName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ffReq;
    }

    /** Return the PLM portion of the Body */
    public String body() {
        FFRequest plReq = new FFRequest(getElementByXPath("./*/*"), true);
        return plReq.toXML();
    }
    
    
    public static void main(String[] args) {
        // With no argument the sample file under test/soap is used. The parsed envelope is
        // printed, then its toApplication result; a null result ends in a NullPointerException
        // that is printed like any other failure.
        String xml = "test/soap/request.xml";
        if (args.length > 0) {
            xml = args[0];
        }
        try {
            File src = new File(xml);
            SoapRequest soapReq = new SoapRequest(src);
            System.out.println(soapReq.toText());
            System.out.println("================");

            FFBase internalReq = soapReq.toApplication();
            System.out.println(internalReq.toText());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

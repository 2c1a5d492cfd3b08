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

/**
 *  An FFRequest subclass for managing SOAP Requests.
 *  The source SOAP XML Envelope is only read, not written.
 *   <BR/><BR/>
 *  SoapRequest can also perform basic transformation between SOAP and FFRequest XML data.
 */
public class SoapRequest extends FFRequest {

	private String prefix = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\" xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\"><SOAP-ENV:Body><ns1:sendRequest SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:federationframework-send-request\"><input xsi:type=\"xsd:string\">";
	private String suffix = "</input></ns1:sendRequest></SOAP-ENV:Body></SOAP-ENV:Envelope>";

	public SoapRequest(String action, String target) {
		super(action, target);
    }

	public SoapRequest(String action, String target, String type) {
		super(action, target, type);
    }

	public SoapRequest(File file) throws SAXException, IOException {
		super(file);
	}

	public SoapRequest(URL url) throws SAXException, IOException {
		super(url);
	}

	public SoapRequest(InputStream in) throws SAXException, IOException {
		super(in);
	}

	public SoapRequest(Reader reader) throws SAXException, IOException {
		super(reader);
	}

  /* End of Constructors */
/*==============================================================================================*/

    /**	toFederation: Builds a new FFRequest from the element below the SOAP body.
	 *  It will also attempt to parse out simple WPS Describe type requests.
	 *  @return		The resulting FFRequest.
	 */
	public FFRequest toFederation() throws IOException, SAXException {
		// NOTE: This assumes one layer of WPS nodes below body.
		// This is NOT a "scan all" parser.
		Object tempFFro = null;
		String elXpath = "./*/*";
		String action  = null;
		String target  = null;
		String domain  = null;
		FFRequest result;

        // Unlike toApplication, the part before the dash becomes the action. With no colon,
        // indexOf gives -1 and the substring starts at 0.
        Element elem = getElementByXPath(elXpath);
		String tag = elem.getTagName();
        int dash = tag.indexOf("-");
        int colon = tag.indexOf(":");
        if(dash > 0) {
			domain = "Say";
			action = tag.substring(colon+1, dash);
			target = tag.substring(dash+1);
			result = new FFRequest(action, target, "APP");
		} else {
 			domain = "Say";
			action = tag.substring(colon+1);
			target = "What?";
			result = new FFRequest(action, target, "FED");
       }
       NodeList nodes = elem.getChildNodes();
       for(int i=0; i<nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem2 = (Element)node;
				String tag2 = elem2.getNodeName();
				Node child = elem2.getFirstChild();
                // Only the first child is read, so the text is found only when it comes first.
                String value = (child == null) ? null : child.getNodeValue();
				// For Describe, each child becomes an input parameter and also the target, so the
				// last child element wins.
				if(action.equals("Describe")) {
                	FFParam param = new FFParam(tag2, value);
                	result.setInputParam(param);
					target = tag2;
                    result.setTarget(target);
				} else {
					// treat single params as WPS
                    FFAtt param = new FFAtt(tag2, value);
                    result.addInputAtt(param);
				}
            }
        }
		return result;
	}

	/** toApplication: Builds a new FFRequest from the SOAP Envelope XML data.
	 *  @return		The resulting FFRequest, or null if parsing failed early.
	 */
	public FFRequest toApplication() throws IOException, SAXException {
		// This is NOT a "scan all" parser. It assumes one layer of nodes below body.
		// This is fairly domain-specific (i.e. ENOVIA-like), so it may need to be extended
		// to accomodate more environments.
		FFRequest result = null;
		String elXpath = "./*/*";
		Hashtable parthash = new Hashtable();
		Hashtable conds = new Hashtable();
        Element elem;
		try {
        	// Takes the first element two levels below the envelope root, which is the operation
        	// inside the SOAP body. A tag "ns1:Query-Part" gives action "Query" and target "Part"
        	// with type APP. A tag without a dash gives target "What?" and type FED.
        	elem = getElementByXPath(elXpath);
			String tag = elem.getTagName();
            int dash = tag.indexOf("-");
            int colon = tag.indexOf(":");
        	String action, target, which=null;
            if(dash > 0) {
				which     = tag.substring(colon+1, dash);
				action    = tag.substring(dash+1);
				result    = new FFRequest(which, action, "APP");
			} else {
				action    = tag.substring(colon+1);
				target    = "What?";
       			result    = new FFRequest(action, target, "FED");
			}
           	NodeList nodes = elem.getChildNodes();
        	for(int i=0; i<nodes.getLength(); i++) {
            	Node node = nodes.item(i);
            	if(node.getNodeType() == Node.ELEMENT_NODE) {
                	Element elem2 = (Element)node;
					// HUH stays when xsi:type is absent or matches none of the suffixes below.
					String type  = "HUH";
					String match = "";
					String tag2  = elem2.getTagName();
					String att2Type = elem2.getAttribute("xsi:type");
					Node child = elem2.getFirstChild();
                	String value = (child == null) ? null : child.getNodeValue();
					// The namespace prefix decides how the child is used. An unprefixed child
					// counts as Input.
					int index = tag2.indexOf(":");
					if(index > 0) {
						match = tag2.substring(0,index);
						tag2  = tag2.substring(index+1);
					}
					if(att2Type.endsWith("string")) {
						type = "STR";
					} else if(att2Type.endsWith("int") || att2Type.endsWith("long")) {
						type = "INT";
					} else if(att2Type.endsWith("float") || att2Type.endsWith("double")) {
                        type = "NUM";
                    } else if(att2Type.endsWith("base64")) {
						type = "BIN";
					}
					// -----------------------------------
					if(match.equals("Param")) {
                		FFParam param = new FFParam(tag2, value);
                		result.addInputParam(param);
					} else if(match.equals("Input") || match.equals("")) {
                		FFAtt att = new FFAtt(tag2, value, type);
						if(type == "BIN") att.getValue().setEncoding("Base64");
                		result.addInputAtt(att);
					} else if(match.equals("Output")) {
                		FFAtt att = new FFAtt(tag2);
                        result.addOutputAtt(att);
					} else if(match.equals("Context") && value != null) {
						result.addUserContext(tag2, value);
					} else if((match.equals("UUID") || match.equals("Cond")) && value != null) {
						// Conditions are grouped per tag name, and each group becomes one ALL
						// condition.
						tag2 = Tools.toMixedCase( tag2.equals("null") ? null : tag2 );
						FFCond cond = (FFCond)conds.get(tag2);
						Hashtable sahash = (Hashtable)parthash.get(tag2);
						if(cond == null) {
							cond = new FFCond("ALL");
							if(tag2.length() > 0) cond.setName(tag2);
							conds.put(tag2, cond);
						}
						if(sahash == null) {
							sahash = new Hashtable();
							parthash.put(tag2, sahash);
						}
						try {
							if(match.equals("UUID")) parseUUIDCond(result, cond, value);
							else                     parseSoapCond(sahash, cond, value);
						} catch(NoSuchElementException nsee) {
							System.err.println("Error parsing "+match+"["+tag2+"]: ");
							System.err.println(value);
							throw new IOException(nsee.getMessage());
						}
					} else {
						System.out.println("Unexpected element found! ns = '" + match + "', tag = '" + tag2 + "'");
					}
                	// -----------------------------------
				}
        	}
			// Hashtable order is unspecified, so conditions are not set in document order.
			Enumeration en = conds.elements();
			FFCond cond;
			while(en.hasMoreElements()) {
				cond = (FFCond)en.nextElement();
				result.setCondition(cond);
			}
         } catch (Exception e) {
            e.printStackTrace();
       }
	   return result;
	}

	// Parses the text as an FFObject: its meta entries become input parameters, its attributes join the condition
	private boolean parseUUIDCond(FFRequest request, FFCond cond, String text)
	throws IOException, SAXException {
		boolean result = false;
		String sXml = text;
		FFObject obj = new FFObject(new StringReader(sXml));
		Hashtable metahash = obj.getMetaHash();
		Vector atts = obj.getAtts();
		FFParam param;
		Enumeration en = metahash.keys();
		String key, value;
		while(en.hasMoreElements()) {
			key   = (String)en.nextElement();
			value = (String)metahash.get(key);
			param = new FFParam(key, value);
			request.addInputParam(param);
		}
		// Metadata is added either way. The result is true only when there are attributes.
		result = (atts.size() > 0);
		if(result) {
			cond.addAtts(atts);
		}
		return result;
	}

	private boolean parseSoapCond(Hashtable sahash, FFCond cond, String text) throws NoSuchElementException {
		boolean result = true; 
		// Delimiters come back as tokens. For example, "Size>=10" yields "Size", ">", "=" and
		// "10", so operlen is 4+1+1=6 and the value is "10". "Name=abc" yields "abc" as delim,
		// which is no second operator, so operlen is 5. Text with no operator character throws
		// NoSuchElementException.
		StringTokenizer st = new StringTokenizer(text, "<=>~!", true);
		// Empty conds have key + oper + delim, but no more; otherwise get the value.
		String key = st.nextToken();
		String op  = st.nextToken();
		String delim = (st.hasMoreElements()) ? st.nextToken() : "";
		String oper = "EQ";
		int operlen = key.length() + op.length();
		// The initial value is always followed by a single op character plus a delim
		// This block can have no delim at all, or the whole op
		if (op.equals("<")) {
			if(delim.equals(">")) {
				oper = "NE";
				operlen++;
			} else if(delim.equals("=")) {
				oper = "LE";
				operlen++;
			} else {
				oper = "LT";
			}
       	} else if(op.equals(">")) {
			if(delim.equals("=")) {
            	oper = "GE";
				operlen++;
			} else if(delim.equals("<")) {
				oper = "NE";
				operlen++;
			} else {
            	oper = "GT";
			}
        } else if(op.equals("=")) {
			if(delim.equals("=")) {
           		oper = "EQ";
				operlen++;
			} else if(delim.equals("~")) {
				oper = "LK";
				operlen++;
			} else {
				// ====  OUCH! Default to EQ for now... Still need to work out if LL or LR
				oper = "EQ";
			}
        } else if(op.equals("!")) {
			if(delim.equals("=")) {
				oper = "NE";
				operlen++;
			} else {
				// ====  OUCH!  Default to NE for now... Still need to work out if LL or LR
				oper = "NE";
			}
        } else if(op.equals("~")) {
			if(delim.equals("=")) {
				oper = "LK";
				operlen++;
			} else {
				// ====  OUCH!  Default to LK for now... Still need to work out if LL or LR
				oper = "LK";
			}
        } else {
			System.err.println("Invalid condition: " + text);
			return false;
		}
		// The value is cut from the original text, so operator characters inside it are kept.
		// "Name=" gives an empty value.
		String value = text.substring(operlen);	
		FFAtt att = (FFAtt)sahash.get(key);
		// A repeated EQ on the same key adds a value to the stored attribute. Any other case adds
		// a new attribute, which then becomes the stored one.
		if(att != null && oper.equals("EQ")) {
			// A repeated EQ condition on the same key adds a value to the existing attribute
			FFValue val = new FFValue(value);
			val.setOper(oper);
			att.addValue(val);
		} else {
			att = new FFAtt(key, value, "STR", oper);
			att = cond.addAtt(att);
			sahash.put(key, att);
		}
		return result;
	}

    /*-------------------------*/
    /*  WPS Direct Integration */
    /*-------------------------*/

    public FFRequest wps2Internal() {
        String xslt = "Wps2Request.xsl";
        FFRequest result = null;
        try {
            // Any IOException is reported as a missing XSLT file. The result is null on every
            // failure.
            String xsl = XSLTransform.loadXSLCode(xslt);
            String text = XSLTransform.doXSLT(this.getElement(), new StringReader(xsl));
            result = new FFRequest(new StringReader(text));
        } catch(IOException ioe) {
            System.out.println("Cannot find XSLT file: " + xslt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

	/** body: Returns the SOAP body for this request
	 *  @return		String
	 */
	public String body() {
		boolean pretty = true;
		FFRequest body = new FFRequest(getElementByXPath("./*/*"), pretty);
		return  body.toXML();
	}

	public static void main(String[] args) {
		FFRequest ffreq = null;
		String filename = "test/soap/request.xml";
		if(args.length > 0) filename = args[0];
		try {
			SoapRequest request;
            request = new SoapRequest(new File(filename));
			System.out.println(request.toText());
			System.out.println("================");
            ffreq = request.toApplication();
			System.out.println(ffreq.toText());
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}

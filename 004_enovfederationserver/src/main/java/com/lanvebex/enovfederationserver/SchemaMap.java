package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *  An FFBase subclass for managing the SchemaMap XML object.
 */
public class SchemaMap extends FFBase {
	private String xsl2Locals = "";
	private String xsl2Global = "";
	private String xsl2FanIn = "";
    /**
     * This map is static, so every SchemaMap instance shares it. It maps an FBO name to its single
     * local APP, and entries from earlier maps stay.
     */
    private static Hashtable appMap = new Hashtable();

	/**	Empty constructor for internal use only.
	*/
	public SchemaMap() {
	}

	/**	Constructor that builds a new object from the given XML file.
	 *  @param		file		An XML file with SchemaMap data.
	 */
	public SchemaMap(File file) throws SAXException, IOException {
		super(file);
		setMapFlags();
    }

	/**	Constructor that builds a new object from the given URL.
	 *  @param		url		URL to an XML file with SchemaMap data.
	 */
	public SchemaMap(URL url) throws SAXException, IOException {
		super(url);
		setMapFlags();
    }

	/**	Constructor that builds a new object from the given InputStream.
	 *  @param		is		Stream of XML data.
	 */
	public SchemaMap(InputStream is) throws SAXException, IOException {
		super(is);
		setMapFlags();
    }

	/**	Constructor that builds a new object from the given reader.
	 *  @param		reader		Stream of XML data.
	 */
	public SchemaMap(Reader reader) throws SAXException, IOException {
		super(reader);
		setMapFlags();
    }

  /* End of Constructors */
/*==============================================================================================*/

	  /*----------------------------------------*/
	 /* Install mapping flags for all the FBO's */
	/*----------------------------------------*/

	private void setMapFlags() {
		// Marks every FBO with COMPOSITE and MAP flags. An FBO whose MA entries name more than one
		// APP is composite and mapped. Otherwise it is mapped if any MA NAME differs from the FBO
		// NAME, or if any MA under an FB* child has an ATT that differs from that child's NAME.
		// Only FBOs that end with MAP="F" get an appMap entry.
		Vector fbos = DOM.getElementsByXPath(doc.getDocumentElement(), "/SCHEMA_MAP/FBO");
		for(int i=0; i<fbos.size(); i++) {
			Element fbo = (Element)fbos.elementAt(i);
			Vector  mas = DOM.getElementsByXPath(fbo, ".//MA");
			Hashtable apphash = new Hashtable();
			boolean allatts = true;
			String name  = fbo.getAttribute("NAME");
			// This keeps the FBO's own APP only when the FBO has no MA descendants.
			String app   = fbo.getAttribute("APP");
			for(int j=0; j<mas.size(); j++) {
				Element ma = (Element)mas.elementAt(j);
				app = ma.getAttribute("APP");
				apphash.put(app, ma);
			}
			// Keys are distinct APP values, so several MAs naming the same application count as
			// one. An absent APP reads as the empty string.
			if( apphash.size() > 1 ) {
				// ----- Composite/Fan-In Mapping -----
				fbo.setAttribute("COMPOSITE", "T");
				fbo.setAttribute("MAP", "T");
			} else {
				fbo.setAttribute("COMPOSITE", "F");
				for(int j=0; j<mas.size(); j++) {
					Element ma = (Element)mas.elementAt(j);
					if(allatts == true && !name.equals(ma.getAttribute("NAME"))) {
						allatts = false;
						fbo.setAttribute("MAP", "T");
						break;
					}
				}
				if(allatts == false ) continue;
				NodeList nodeslist = fbo.getChildNodes();
				for(int j=0; j<nodeslist.getLength(); j++) {
					Node node = nodeslist.item(j);
					if(allatts == true && node.getNodeType() == Node.ELEMENT_NODE) {
						Element elem = (Element)node;
						if (allatts == true && elem.getTagName().startsWith("FB")) {
								Vector mas2 = DOM.getElementsByXPath(elem, ".//MA");
								for(int k=0; k<mas2.size(); k++) {
									Element ma = (Element)mas2.elementAt(k);
									if(allatts == true && !ma.getAttribute("ATT").equals(elem.getAttribute("NAME"))) {
										allatts = false;
										fbo.setAttribute("MAP", "T");
										break;
									}
								}
						}
					}
				}
				if(allatts == false ) continue;
				fbo.setAttribute("MAP", "F");
				appMap.put(name, app);
			}
		}
	}

    public String getLocalApp(String global) {
        String result = null;
        // Returns null for a null name and for any FBO not registered by setMapFlags.
        if(global != null) result = (String)appMap.get(global);
        return result;
    }

	/**	getObjects: Collects the FBO elements in the Schema Map XML data, or only the one named target.
	 *  @return		A Replica FFGroup with all the found FBO elements.
	 */
	public FFGroup getObjects(String target) {
		FFGroup group = new FFGroup(FFGroup.Type_Object, "Replica");
        Vector fbos = getElementsByTag("FBO");

        for(int i=0; i<fbos.size(); i++) {
            Element elem = (Element)fbos.elementAt(i);
            String name  = elem.getAttribute("NAME");
            // A null or empty target selects every FBO.
            if(target != null && target.length() > 0 && !target.equals(name)) continue;
            FFObject fbo = new FFObject(name);
            NodeList nodes = elem.getChildNodes();
            for(int n=0; n<nodes.getLength(); n++) {
                Node node = nodes.item(n);
                if(node.getNodeType() == Node.ELEMENT_NODE) {
                    Element node2 = (Element)node;
                    // Only direct FBK and FBA children become attributes, with a type but no
                    // value.
                    if(node2.getTagName().equals("FBK") ||
                       node2.getTagName().equals("FBA")   ) {
                        String ename = node2.getAttribute("NAME");
                        String etype = node2.getAttribute("TYPE");
                        FFAtt att = new FFAtt(ename, null, etype);
                        fbo.addAtt(att);
                    }
                }
            }
            group.addObject(fbo);
            group.setStatusCode(0);
        }
		return group;
	}

	/**	toLocals: Converts a Request that uses a Global Schema to multiple Local Requests.
	 *  Access to the appropriate XSLT scripts and processing is hidden within this method.
	 *  @param	greFanOut	Global FanOut-style request using Global Schema data.
	 *  @return	A vector of Local FanIn-style requests using Local Schema data.
	 */
	public Vector toLocals(FFRequest greFanOut) {
		Vector result = new Vector();
		FFRequest lreFanin = null;
		// -----------------
		if (DEBUG) {
			System.out.println(">>> Global Request <<<");
			System.out.println(greFanOut.toText());
			System.out.println("==========");
		}
		// -----------------
		String operationName = greFanOut.getAction();
		String globalName    = greFanOut.getTarget();
		new FFRequest(operationName, globalName);
        try {
			// -----------------
			String localText  = XSLTransform.doXSLT(greFanOut.getElement(),
												    new StringReader(get2LocalCode()));
			// -----------------
			// This is potentially a concaternation of many request fragments
			String xmlHeader  = null;
			// Because of the trailing space, only start tags that carry attributes are found.
			String startRequest	= "<FFRequest ";
			String endRequest	= "</FFRequest>";
			String cr		   = "";
			int x = 1;
        	xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        	int headerIndex = localText.indexOf(startRequest);
        	// Everything before the first request is reused as the header of every fragment. A
        	// request at index 0 keeps the default UTF-8 declaration.
        	if(headerIndex > 0) xmlHeader = localText.substring(0, headerIndex);
        	// Each pass searches the remaining text again, which has been cut just after the last
        	// closing tag. For example, a header H followed by "<FFRequest
        	// a>..</FFRequest><FFRequest b>..</FFRequest>" yields two requests, H plus the first
        	// and H plus the second.
        	for( ; headerIndex >= 0; headerIndex = localText.indexOf(startRequest)) {
				int tailIndex = localText.indexOf(endRequest);
				String localRequest = "";
				if(tailIndex > 0) {
					localRequest = xmlHeader + cr + localText.substring(headerIndex, tailIndex+endRequest.length());
					localText		= localText.substring(tailIndex+endRequest.length());
					// Create a local request
					lreFanin = new FFRequest(new StringReader(localRequest));
					// -----------------
		            if (DEBUG) {
						System.out.println(">>> Local Request #" + (x++) + " <<<");
						System.out.println(lreFanin.toText());
						System.out.println("==========");
	               	}
					// -----------------
					result.addElement(lreFanin);
				} else {
					// No closing tag left, so nothing more can be split off
					break;
				}
			}
        } catch (Exception e) {
            // On failure, result holds the requests split off so far, possibly none.
            e.printStackTrace();
        }
		return result;
	}

	/**	toGlobal: Converts a Response with Local Schema data to a response with Global Schema data.
	 *  Access to the appropriate XSLT scripts and processing is hidden within this method.
	 *  @param	lreFanin	Local Response using Local Schema data.
	 *  @return	A single Global Response using Global Schema data.
	 */
	public FFResponse toGlobal(FFResponse lreFanin) {
		// -----------------
		if (DEBUG) {
			System.out.println(">>> Local Response <<<");
			System.out.println(lreFanin.toText());
			System.out.println("==========");
		}
		// -----------------
		FFResponse greFanOut = new FFResponse();
		// This placeholder is returned if the transform fails. The local response must carry a
		// group, because this line runs outside the try.
		greFanOut.setGroup(new FFGroup("OBJ", lreFanin.getGroup().getName()));
		try {
			// -----------------
			String localRequest  = XSLTransform.doXSLT(lreFanin.getElement(), 
													   new StringReader(get2GlobalCode()));
			// -----------------
			greFanOut = new FFResponse(new StringReader(localRequest));
			// -----------------
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -----------------
		if (DEBUG) {
			System.out.println(">>> Global Response <<<");
			System.out.println(greFanOut.toText());
			System.out.println("==========");
		}
		return greFanOut;
	}

	/**	toComposite: Converts 2 or more global Responses with Local Schema data to a composite Response with Global Schema data.
	 *  Access to the appropriate XSLT scripts and processing is hidden within this method.
	 *  @param	glreFanins		A global vector of local Responses using Local Schema data.
	 *  @param	featureFilter	Optional additional group filter.
	 *  @return	A single Global Response using Global Schema data.
	 */
	public FFResponse toComposite(Vector glreFanins, FFCond featureFilter) {
		String xmlHeader	= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		String startGroup	= "<FFResponse>";
		String endGroup		= "</FFResponse>";
		FFResponse greFanIn   = new FFResponse();
    	StringBuffer sb = new StringBuffer(xmlHeader);
		// -----------------
		greFanIn.setGroup(new FFGroup("STAT"));
        sb.append(startGroup);
        for(int i=0; i<glreFanins.size(); i++) {
			FFResponse lreFanin = (FFResponse)glreFanins.elementAt(i);
			greFanIn = toGlobal(lreFanin);
			// Since each is a group, we want to strip the headers and concaternate the group bodies
	        String xmlGroup  = greFanIn.getGroup().toXML();
			// Drops everything up to the first newline, the header line of the group XML, so that
			// the group bodies can sit together inside one FFResponse.
			int startIndex   = xmlGroup.indexOf("\n");
			xmlGroup         = xmlGroup.substring(startIndex+1);
			sb.append(xmlGroup);
		}
        sb.append(endGroup);
		
		if(VERBOSE) System.out.println("\nxmlgroups:\n" + sb.toString());
		
		// xsl2FanIn is loaded only by get2GlobalCode, which the toGlobal calls above trigger, so
		// the loop must come first. With a single response, its global form is returned as is,
		// plus a SIZE meta.
		if(glreFanins.size() > 1) {
			try {
            	// -----------------
            	String globalResponse = XSLTransform.doXSLT(sb.toString(), new StringReader(xsl2FanIn));
            	// -----------------
            	greFanIn = new FFResponse(new StringReader(globalResponse));
				if(featureFilter != null) {
					Hashtable groups = new Hashtable();
					FFGroup   group  = greFanIn.getGroup();
					int			original = group.getSize();		
					// A failed filter is only reported. The group is still returned, with SIZE set
					// to whatever count it now holds.
					if(!group.filter(featureFilter)) {
						System.err.println("Error in Group filter: " + featureFilter.toSQL());		
					} else {			
                        if (DEBUG) System.out.println("filter: " + featureFilter.toSQL());
					}
					int filtered = group.getSize();
                    if (DEBUG) System.out.println("Returning " +  filtered +" of "+ original +" objects.");
					group.setMeta("SIZE", filtered+"");
					greFanIn.setGroup(group);
				}
				// -----------------
				if (DEBUG) {
					System.out.println(">>> Composite Response <<<");
					System.out.println(greFanIn.toText());
					System.out.println("==========");
				}
				// -----------------
			} catch (Exception e) {
				System.err.println("toComposite():\n" + e.toString());
			}
		} else {
			// Also reached with an empty vector, where greFanIn is still the initial response with
			// its STAT group.
			FFGroup group = greFanIn.getGroup();
			int size = group.getSize();
			group.setMeta("SIZE", size + "");
		}
		return greFanIn;
	}
	
	private String get2LocalCode() {
		// The generated XSL is built once, by running FanOut2Locals.xsl over this schema map. An
		// empty string means it is not built yet. A failed build leaves it empty, so the next call
		// tries again.
		if(xsl2Locals == "") {
			synchronized(xsl2Locals) {
				try {
					String fanOut2Local = XSLTransform.loadXSLCode("xslt/FanOut2Locals.xsl");
					xsl2Locals = XSLTransform.doXSLT(this.getElement(), new StringReader(fanOut2Local));
					if(VERBOSE) {
						System.out.println("\nxsl2Locals:");
						System.out.print(xsl2Locals);
						System.out.println("==========");
					}
				} catch (Exception e) {
					System.err.println("get2LocalCode():\n" + e.getMessage());
				}
			}
		}
		return xsl2Locals;
	}
	
	
	private String get2GlobalCode() {
		if(xsl2Global == "") {
			synchronized(xsl2Global) {
				try {
					String local2Global = XSLTransform.loadXSLCode("xslt/Schema2Global.xsl");
					// The fan-in script is loaded here as a side effect, and toComposite relies on
					// it.
					xsl2FanIn           = XSLTransform.loadXSLCode("xslt/FanIn2Global.xsl");
					xsl2Global = XSLTransform.doXSLT(this.getElement(), new StringReader(local2Global));
					if(VERBOSE) {
						System.out.println("\nxsl2Global:");
						System.out.print(xsl2Global);
						System.out.println("==========");
					}
				} catch (Exception e) {
					System.err.println("get2GlobalCode():\n" + e.getMessage());
				}
			}
		}
		return xsl2Global;
	}

	  /*--------------*/
	 /* Public Tests */
	/*--------------*/

	/** main: A built in test method for basic development testing.
	*/
	public static void main(String args[]) {
		String index  = "/";
		// Only the map file is required. The request and response files each add one more
		// conversion.
		if(args.length < 1) {
			System.err.println("Usage: java com.lanvebex.enovfederationserver.SchemaMap  /dir/map/filename.xml  [ globalRequest.xml ]  [ localResponse.xml ]");
		} else {
			FFRequest   gre = null;
			FFResponse lres = null;
			try {
				SchemaMap map = new SchemaMap(new File(args[0]));
				map.DEBUG   = true;
				map.VERBOSE = true;
				System.out.println("Schema Map In Memory:");
				System.out.println(map.toText());
				System.out.println("");
				if(args.length >= 2) {
					gre  = new FFRequest(new File(args[1]));
					Vector lres2 = map.toLocals(gre);
					if(args.length > 2) {
						lres = new FFResponse(new File(args[2]));
						FFResponse lres3 = map.toGlobal(lres);
					}
				}
			} catch (Exception e) {
				System.err.println("Unexpected error in SchemaMap.main(): " + e.getMessage());
				e.printStackTrace(System.err);
			}
		}
	}

}

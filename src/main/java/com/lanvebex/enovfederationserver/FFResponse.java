package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;
import com.lanvebex.enovfederationserver.util.ReplicaUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.utils.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * FedServer Response
 * 
 * This class Extends the FFBase class to make an <CODE>FFResponse</CODE>
 * which represents a FedServer response.  These can contain an FFGroup
 * that is returned from the FedServer on various operations.
 * <P>
 * 
 */
public
class FFResponse extends FFBase {

// - - - - - - - - - - - - - - - - - -
// Base Variables
// - - - - - - - - - - - - - - - - - -

	/** string "tag" describing the instance of this class */
	protected static final String TAG = "FFResponse";

	/**
	 * MAJOR and MINOR form the "1.0" written into VERSION.
	 */
	private static final int MAJOR = 1;
	private static final int MINOR = 0;

// - - - - - - - - - - - - - - - - - -
// CTOR's, DTOR's
// - - - - - - - - - - - - - - - - - -

	/**
	 * Constructor for when the FedServer creates a Response
	 * 
	 */
	public FFResponse () {
		inst = doc.createElement("FFResponse");
		doc.appendChild(inst);
		// Every constructor stamps VERSION with this class's revision.
		inst.setAttribute("VERSION",getRev());
	}
 
	/**
	 * FFResponse constructor for a FFResponse Reading from an InputStream.
	 *
	 * @param in The input stream to parse.
	 */
	public FFResponse (InputStream in) throws SAXException, IOException {
		super(in);
		// Any VERSION read from the input is overwritten with this class's revision.
		inst.setAttribute("VERSION",getRev());
	}
 
	/**
	 * FFResponse constructor for a FFResponse Reading from a Reader.
	 *
	 * @param in The reader to parse.
	 */
	public FFResponse (Reader in)
		throws SAXException, IOException {

		super(in);
		inst.setAttribute("VERSION",getRev());
	}
 
	/**
	 * The FFResponse Constructor for a FFResponse Reading from a File
	 *
	 * @param file The file to parse as the FFResponse info
	 */
	public FFResponse (File file) throws SAXException, IOException {
		super(file);
		inst.setAttribute("VERSION",getRev());
	}

	/**
	 * The FFResponse Constructor for a FFResponse Reading from a URL
	 *
	 * @param url The url to parse as the FFResponse info
	 */
	public FFResponse (URL url) throws SAXException, IOException {
		super(url);
		inst.setAttribute("VERSION",getRev());
	}

	/**
	 * important constructor
	 * 
	 * @param inst the UROM FFResponse instance
	 */
	protected FFResponse (Element inst) {
		super(inst);
		// this.inst is needed because the parameter hides the field.
		this.inst.setAttribute("VERSION",getRev());
	}

	/**
	 * important constructor
	 * 
	 * @param inst the FF XML instance
	 * @param imp flag indicating whether or not this instance IS-an instance
	 */
	protected FFResponse (Element inst, boolean imp) {
		super(inst,imp);
		this.inst.setAttribute("VERSION",getRev());
	}

	/**
	 * create a minimal/prepackaged FFResponse generated from an Exception
	 *
	 * @param e The Exception to report in the response group
	 */
	public FFResponse (Exception e) {
		// this() builds the empty, versioned response first. The group built from the exception is
		// then attached.
		this();
		FFGroup g = new FFGroup(e);
		setGroup(g);
	}

// - - - - - - - - - - - - - - - - - -
// Documented Methods
// - - - - - - - - - - - - - - - - - -
 
	/**
	 * revision (major)
	 *
	 * @return the major revision # of the FFResponse
	 * @see \#getMinorRev()
	 * @see \#getRev()
	 */
	public static int getMajorRev () {return MAJOR;}
 
	/**
	 * revision (minor)
	 *
	 * @return the minor revision # of the FFResponse
	 * @see \#getMajorRev()
	 * @see \#getRev()
	 */
	public static int getMinorRev () {return MINOR;}
 
	/**
	 * revision (string w/decimal)
	 *
	 * @return the revision # of the FFResponse
	 * @see \#getMajorRev()
	 * @see \#getMinorRev()
	 */
	public static String getRev () {return (MAJOR + "." + MINOR);}

	/**
	 * the FFGroup associated with this FFResponse instance.
	 *
	 * @return the FFGroup instance
	 * @see \#getGroup()
	 * @see \#clearGroup()
	 */
	public FFGroup setGroup (FFGroup group) {
		// A response holds at most one FFGroup, so any existing group is removed first. importNode
		// copies the argument, so later changes to it do not reach this response. Use the returned
		// group instead, as main does.
		clearGroup();
		Node node = doc.importNode(group.getElement(),true);
		inst.appendChild(node);
		return new FFGroup((Element)node);
	}

	/**
	 * retrieve a handle to the internal FFGroup instance
	 * associated with this FFResponse instance.
	 *
	 * @return the FFGroup instance
	 * @see \#setGroup(FFGroup)
	 * @see \#clearGroup()
	 */
	public FFGroup getGroup () {
		// Returns null when no FFGroup element is present.
		Element elem = getElementByTag("FFGroup");
		FFGroup retval;
		if (elem != null) {
			retval = new FFGroup(elem);
		} else {
			retval = null;
		}
		return retval;
	}

	/**
	 * this is used when instantiating/caching/manipulating
	 * this FFResponse w/respect to the FFGroup instance.
	 *
	 * @see \#setGroup(FFGroup)
	 * @see \#getGroup()
	 */
	public void clearGroup () {
		Element elem = getElementByTag("FFGroup");
		if (elem != null) {
			inst.removeChild(elem);
		}
	}

	/**
	 * retrieve the DOM representation of this XML
	 *
	 * @see \#toRichXML()
	 * @see \#toRichDOM()
	 */
	public Document getDocument () {return doc;}

	/**
	 * returns a document parsed in "rich" format.
	 *
	 * @return a string containing the document w/respect to
	 * the internal $FFResponse instance in a "rich" format.
	 * @see \#toRichDOM()
	 * @see \#getDocument()
	 * @see \#toXML()
	 */
	public String toRichXML () {
		// The rich form is built from the group alone, so response-level attributes such as
		// VERSION are not carried over.
		String retval = ReplicaUtils.convertFFGroup2Replica(getGroup());
		return retval;
	}

	/**
	 * returns a document parsed in "rich" format
	 * where we return an instance of a "rich" parsed DOM tree.
	 *
	 * @return a the "rich" DOM tree representation of our document
	 * @see \#toRichXML()
	 * @see \#getDocument()
	 * @see \#toDOM()
	 */
	public Element toRichDOM ()
		throws IOException, SAXException {

		String richmsg = toRichXML();
		// This local doc hides the field, so the response's own document is left untouched.
		Document doc = XML2Document(new StringReader(richmsg));
		return doc.getDocumentElement();
	}

	/**
	 * rich factory method for obtaining a Response from a
	 * string representation of a DOM tree.
	 *
	 * @param txt the String representation of the DOM tree
	 * @return the FedServer Response Instance
	 */
	public static FFResponse fromRichXML (String txt)
		throws IOException, SAXException {
		return fromRichXML(DOM.toDOM(txt));
	}

	/**
	 * rich factory method for obtaining a Response from a
	 * rich DOM tree.
	 *
	 * @param dom the rich DOM tree
	 * @return the FedServer Response Instance
	 */
	public static FFResponse fromRichXML (Document dom) {

		FFResponse rsp = new FFResponse();

		String nsp;
		Node nod;
		short type;
		Element elem;

		// getElementsByTagName matches all descendants in document order. Each Group goes through
		// setGroup, which replaces the previous one, so only the last Group survives.
		NodeList groups = dom.getDocumentElement().getElementsByTagName("Group");
		for (int i=0; i<groups.getLength(); i++) {
			nod = groups.item(i);
			type = nod.getNodeType();
			String sc=null;
			String sm=null;
			if (type == Node.ELEMENT_NODE) {
				// Only the first Status element under the group is used. The message is taken only
				// if its first child is a text node.
				NodeList statuss = ((Element)nod).getElementsByTagName("Status");
				for (int j=0; j<statuss.getLength(); j++) {
					nod = statuss.item(j);
					type = nod.getNodeType();
					if (type != Node.ELEMENT_NODE) {
						continue;
					}
					elem = (Element)nod;
					// getAttribute returns "" when Code is absent, so once a Status is found sc is
					// never null.
					sc = elem.getAttribute("Code");
					nod = nod.getFirstChild();
					if (nod != null && nod.getNodeType() == Node.TEXT_NODE) {
						sm = nod.getNodeValue();
					}
					break;
				}

				String enc=null;
				String data=null;
				NodeList datas = ((Element)groups.item(i)).getElementsByTagName("Data");
				for (int j=0; j<datas.getLength(); j++) {
					nod = datas.item(j);
					type = nod.getNodeType();
					if (type != Node.ELEMENT_NODE) {
						continue;
					}
					elem = (Element)nod;
					// Encoding comes back as "", not null, when absent, so the null check on enc
					// passes either way.
					enc = elem.getAttribute("Encoding");
					nod = nod.getFirstChild();
					if (nod != null && nod.getNodeType() == Node.TEXT_NODE) {
						data = nod.getNodeValue();
					}
					break;
				}

				elem = (Element)groups.item(i);
				nsp = elem.getAttribute("Name");
				FFGroup group = new FFGroup(elem.getAttribute("Type"),nsp);
				if (sc != null) {
					group.setStatusCode(sc);
				}
				if (sm != null) {
					group.setStatusMsg(sm);
				}
				if (data != null) {
					// The Data text is Base64, so FFData is given the bytes it decodes to.
					FFData tmp = new FFData(Base64.decode(data.getBytes()));
					if (enc != null) {
						tmp.setEncoding(enc);
					}
					group.setData(tmp);
				}

				// Unlike the Status and Data lookups, only direct children are examined here.
				NodeList metas = ((Element)groups.item(i)).getChildNodes();
				for (int j=0; j<metas.getLength(); j++) {
					nod = metas.item(j);
					type = nod.getNodeType();
					if ((type != Node.ELEMENT_NODE)) {
						continue;
					}
					elem = (Element)nod;
					nsp = elem.getTagName();
					if (nsp.startsWith("RichObject:")) {
						group.addObject(fromRichXMLRO(elem));
					} else if (nsp.startsWith("MetaData:")) {
						// 9 is the length of "MetaData:". For example, "MetaData:Owner" gives the
						// key "Owner".
						nsp = nsp.substring(9,nsp.length());
						nod = nod.getFirstChild();
						if ((nod != null) && (nod.getNodeType() == Node.TEXT_NODE)) {
							String val = nod.getNodeValue();
							// Empty metadata values are dropped rather than stored.
							if (val!=null && val.length() > 0) {
								group.setMeta(nsp,val);
							}
						}
					}
				}
				rsp.setGroup(group);
			}
		}

		return rsp;
	}

	/**
	 * rich factory method for obtaining a FFObject from a
	 * rich RO subtree.
	 *
	 * @param addObj the rich DOM tree (New-Order) Object
	 * subtree
	 * @return the FedServer Object Instance
	 */
	private static FFObject fromRichXMLRO (Element addObj) {
		FFObject ro;
		FFAtt att;

		String ro_name = addObj.getTagName();
		// 11 is the length of "RichObject:". For example, "RichObject:Person" gives the type
		// "Person".
		ro = new FFObject(ro_name.substring(11,ro_name.length()));
		short type;
		Node nod;
		Element elem;
		String nsp;

		NodeList metas = addObj.getChildNodes();
		for (int i=0; i<metas.getLength(); i++) {
			nod = metas.item(i);
			type = nod.getNodeType();
			if ((type != Node.ELEMENT_NODE)) {
				continue;
			}
			elem = (Element)nod;
			nsp = elem.getTagName();
			if (nsp.startsWith("RichAtt:")) {
				// 8 is the length of "RichAtt:".
				nsp = nsp.substring(8,nsp.length());
				String attType = elem.getAttribute("Type");
				String key = elem.getAttribute("Key");
				String internal = elem.getAttribute("Internal");
				// The attribute starts with no value and the EQ operator. Type is passed through
				// as read.
				att = new FFAtt(nsp, null, attType, "EQ");
				// Only "T", in any case, sets the flag. Any other text, including an absent
				// attribute, leaves the default.
				if (key != null && key.equalsIgnoreCase("T")) {
					att.setKey(true);
				}
				if (internal != null && internal.equalsIgnoreCase("T")) {
					att.setInternal(true);
				}
				NodeList rich_values = ((Element)nod).getChildNodes();
				// Each text child becomes one value. Element and CDATA children are skipped.
				for (int j=0; j<rich_values.getLength(); j++) {
					nod = rich_values.item(j);
					type = nod.getNodeType();
					if ((type != Node.TEXT_NODE)) {
						continue;
					}
					att.addValue(new FFValue(nod.getNodeValue()));
				}
				// addAtt merges RichAtt elements with the same name into one FFAtt.
				ro.addAtt(att);
			} else if (nsp.startsWith("MetaData:")) {
				nsp = nsp.substring(9,nsp.length());
				nod = nod.getFirstChild();
				if ((nod != null) && (nod.getNodeType() == Node.TEXT_NODE)) {
					String val = nod.getNodeValue();
					if (val!=null && val.length() > 0) {
						ro.setMeta(nsp,val);
					}
				}
			} else if (nsp.startsWith("RichObject:")) {
				// Nested rich objects are converted recursively into child FFObjects.
				ro.addObject(fromRichXMLRO(elem));
			}
		}
		return ro;
	}

	/**
	 * main method which tests the FFResponse
	 */
	public static void main (String[] args) {
		FFResponse rsp;
		FFGroup group;

		if (args.length == 0) {
			rsp = new FFResponse();
			group = rsp.setGroup(new FFGroup("OBJ","Query"));
			group.setStatusMsg("HERE IS STATUS");
			group.setStatusCode(0);
			FFObject obj = group.addObject(new FFObject("Person"));
			System.out.println(rsp.toXML());
			FFAtt att = obj.addAtt(new FFAtt("FirstName"));
			att.addValue(new FFValue("Brian"));
			att.addValue(new FFValue("Steve"));
			System.out.println(rsp.toXML());
		} else {

			try {
				rsp = new FFResponse(new File(args[0]));
				Node node = rsp.toRichDOM();
				short type = node.getNodeType();
				// The array is indexed by DOM node-type constants, so types[type] names the node
				// kind.
				String[] types = new String[256];
				types[Node.ELEMENT_NODE]="Element";
				types[Node.COMMENT_NODE]="Comment";
				types[Node.CDATA_SECTION_NODE]="CData";
				types[Node.TEXT_NODE]="Text";
				types[Node.DOCUMENT_NODE]="Document";
				types[Node.DOCUMENT_FRAGMENT_NODE]="Doc Fragment";
				types[Node.DOCUMENT_TYPE_NODE]="Doc Type";
				types[Node.NOTATION_NODE]="Notation";
				types[Node.ENTITY_NODE]="Entity";
				types[Node.ATTRIBUTE_NODE]="Attribute";
				System.out.println("RichDOM.TYPE = " + type + " (" + types[type] + ")");
				System.out.println(node.toString());
			} catch (Exception e) {
				rsp = new FFResponse(e);
			}

			System.out.println("\ntoXML():");
			System.out.println(rsp.toText());
			System.out.println("===========");
			System.out.println("\ntoRichXML():");
			System.out.println(rsp.toRichXML());
		}
	}

} // END class
/* END OF FILE -- FFResponse.java */

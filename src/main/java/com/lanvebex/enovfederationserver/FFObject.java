package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.utils.regex.RegularExpression;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * FedServer UROM Object
 * 
 * This class Extends the FFBase class to make an <CODE>FFObject</CODE> which
 * represents a FedServer UROM Object.  These can contain FFAtts each
 * having their own FFValues.
 * <P>
 * 
 */
public
class FFObject extends FFBase {

// - - - - - - - - - - - - - - - - - -
// Base variables
// - - - - - - - - - - - - - - - - - -

	/** string "tag" describing the instance of this class */
	protected static final String TAG = "FFObject";

// - - - - - - - - - - - - - - - - - -
// CTOR's, DTOR's
// - - - - - - - - - - - - - - - - - -

	/**
	 * default constructor
	 * 
	 * @param type the FF object type
	 */
	public FFObject (String type) {
		// The new element becomes the root of this instance's document before TYPE is set on it.
		inst = doc.createElement("FFObject");
		doc.appendChild(inst);
		setType(type);
	}

	/**
	 * important constructor
	 * 
	 * @param inst the UROM Object instance
	 */
	public FFObject (Element inst) {
		super(inst);
	}

	/**
	 * important constructor
	 * 
	 * @param inst the FF XML instance
	 * @param imp flag indicating whether or not this instance IS-an instance
	 */
	public FFObject (Element inst, boolean imp) {
		super(inst,imp);
	}

	/**
	 * constructor that will create an FFObject
	 * from an InputStream.
	 *
	 * @param in the InputStream
	 */
	public FFObject (InputStream in)
		throws SAXException, IOException {

		// The parser reads the bytes, so the document's declared encoding is used.
		doc = XML2Document(in);
		// Whatever the root element of the parsed document is, it becomes this object's element,
		// whatever its tag name.
		inst = doc.getDocumentElement();
	}

	/**
	 * constructor that will create an FFObject
	 * from an InputStreamReader.
	 *
	 * @param in the InputStreamReader
	 */
	public FFObject (Reader in) throws SAXException, IOException {
		doc = XML2Document(in);
		inst = doc.getDocumentElement();
	}

	/**
	 * The FFObject Constructor for a FFObject Reading from a File
	 *
	 * @param file the File to associate this FFObject instance with
	 */
	public FFObject (File file) throws SAXException, IOException {
		super(file);
	}

// - - - - - - - - - - - - - - - - - -
// Documented Methods
// - - - - - - - - - - - - - - - - - -
 
	/**
	 * FF Object Type
	 * 
	 * @param type the FF Object Type name
	 * @see \#getType()
	 */
	public void setType (String type) {inst.setAttribute("TYPE",type);}

	/**
	 * FF Object Type
	 *
	 * @return the FF Object Type name
	 * @see \#setType(String)	
	 */
	public String getType () {return inst.getAttribute("TYPE");}

	/**
	 * FF Object Application
	 * 
	 * @param app the FF Object Application name
 	 * @see \#getApp()
	 */
	public void setApp (String app) {inst.setAttribute("APP",app);}

	/**
	 * FF Object Application
	 *
	 * @return the FF Object Application name, or null if none is set
	 * @see \#setApp(String)	
	 */
	public String getApp () {
		// DOM getAttribute returns "" for a missing attribute, so the hasAttribute check lets
		// callers tell an unset APP (null) from an empty one.
		if (inst.hasAttribute("APP")) {
			return inst.getAttribute("APP");
		} else {
			return null;
		}
	}

	/**
	 * retrieve the attribute (specific) of this object specified by the parameter
	 *
	 * @param name the Attribute name
	 * @see \#addAtt(FFAtt)
	 * @see \#setAtt(FFAtt)
	 * @see \#getAtts()
	 * @see \#clearAtts()
	 * @see \#deleteAtt(FFAtt)
	 * @see \#FFAtt
	 */
	public FFAtt getAtt (String name) {
		// A null name returns null, so no path containing the text "null" is ever built.
		if (name == null) {
			return null;
		}
		Element elem;
		// Only direct FFAtt children are searched, matched by NAME. The name is placed as-is
		// between single quotes in the path, or double quotes when it holds a single quote.
		if ((elem=DOM.getElementByXPath(inst, attPath(name))) != null) {
			return new FFAtt(elem);
		} else {
			return null;
		}
	}

	/**
	 * Add a new FFAtt object to the current object -
	 * basically "merge" these found values!
	 *
	 * @param att the Attribute to add
	 * @see \#getAtt(String)
	 * @see \#setAtt(FFAtt)
	 * @see \#getAtts()
	 * @see \#clearAtts()
	 * @see \#deleteAtt(FFAtt)
	 * @see \#FFAtt
	 */
	public FFAtt addAtt (FFAtt att) {
		// Adding a name that already exists merges the values into the existing FFAtt instead of
		// adding a second element. Example: main adds FirstName "Brian", then FirstName "Steve",
		// and ends with one FirstName holding both values.
		FFAtt tmp = getAtt(att.getName());
		if (tmp == null) {
			// importNode deep-copies into this document, so later edits to the argument do not
			// reach this object. The returned FFAtt wraps the copy.
			Element elem = (Element)doc.importNode(att.getElement(),true);
			inst.appendChild(elem);
			return new FFAtt(elem);
		} else {
			// When merging, only the values are taken over. Key, internal and other settings of
			// the argument are not applied to the existing attribute.
			Vector vals = att.getValues();
			for (int i=0; i<vals.size(); i++) {
				tmp.addValue((FFValue)vals.elementAt(i));
			}
			return tmp;
		}
	}

	/**
	 * Add a new FFObject to the current object
	 *
	 * @param obj the Object to add
	 * @see \#setObject(FFObject)
	 * @see \#getObjects()
	 * @see \#clearObjects()
	 * @see \#deleteObject(FFObject)
	 * @see \#FFObject
	 */
	public FFObject addObject (FFObject obj) {
		// Objects are never merged. Each call appends another copy, even of the same type.
		Element elem = (Element)doc.importNode(obj.getElement(),true);
		inst.appendChild(elem);
		return new FFObject(elem);
	}

	/**
	 * Clear and set a new FFAtt object to the current object
	 *
	 * @param att the Attribute to add
	 * @see \#getAtt(String)
	 * @see \#addAtt(FFAtt)
	 * @see \#getAtts()
	 * @see \#clearAtts()
	 * @see \#deleteAtt(FFAtt)
	 * @see \#FFAtt
	 */
	public FFAtt setAtt (FFAtt att) {
		// Every FFAtt is removed, not only those with the argument's name, before the one
		// attribute is added.
		clearAtts();
		return addAtt(att);
	}

	/**
	 * Clear and set a new FFObject to the current object
	 *
	 * @param obj the Object to add
	 * @see \#addObject(FFObject)
	 * @see \#getObjects()
	 * @see \#clearObjects()
	 * @see \#deleteObject(FFObject)
	 * @see \#FFObject
	 */
	public FFObject setObject (FFObject obj) {
		// Every child FFObject is removed before the one object is added.
		clearObjects();
		return addObject(obj);
	}

	/**
	 * clear/remove a set of FFAtts from our FFObject instance
	 *
	 * @see \#getAtt(String)
	 * @see \#addAtt(FFAtt)
	 * @see \#setAtt(FFAtt)
	 * @see \#getAtts()
	 * @see \#deleteAtt(FFAtt)
	 */
	public void clearAtts () {
		NodeList nodes = inst.getChildNodes();
		// The loop walks backwards because the child NodeList is live. Removing a child shifts the
		// indices of the children after it.
		for (int i=nodes.getLength()-1; i>=0; i--) {
			Node nod = nodes.item(i);
			if (nod.getNodeType() == Node.ELEMENT_NODE) {
				Element tmp = (Element)nod;
				// Only FFAtt elements are removed. Child FFObjects, text and other nodes stay.
				if (tmp.getTagName().equals("FFAtt")) {
					// Each removal is logged to stderr with its index and NAME.
					System.err.println(i + ".  removeChild(" + tmp.getAttribute("NAME") + ")");
					inst.removeChild(tmp);
				}
			}
		}
	}

	/**
	 * clear/remove a set of FFObjects from our FFObject instance
	 *
	 * @see \#addObject(FFObject)
	 * @see \#setObject(FFObject)
	 * @see \#getObjects()
	 * @see \#deleteObject(FFObject)
	 */
	public void clearObjects () {
		NodeList nodes = inst.getChildNodes();
		// walk backwards, the child list is live while removing
		for (int i=nodes.getLength()-1; i>=0; i--) {
			Node nod = nodes.item(i);
			if (nod.getNodeType() == Node.ELEMENT_NODE) {
				Element tmp = (Element)nod;
				if (tmp.getTagName().equals("FFObject")) {
					inst.removeChild(tmp);
				}
			}
		}
	}

	/**
	 * retrieve the ID of this object in byte[] format - used for ROM's
	 *
	 * @see \#getKeyAtts()
	 * @see \#addMeta(String,String)
	 * @see \#addMeta(Hashtable)
	 * @see \#clearAllMetas()
	 * @see \#clearMeta(String)
	 * @see \#getMeta(String)
	 * @see \#getMetaHash()
	 */
	public byte[] getID () {
		// Precedence for the ID: metadata first, then key attributes, then all attributes. With
		// none of these the result is null.
		FFObject id = null;
		Hashtable metaHash = getMetaHash();
		Vector atts = getKeyAtts();
		// When metadata exists, the ID is built from it alone, and even key attributes are left
		// out.
		if (!metaHash.isEmpty()) {
			id = new FFObject(getType());
			Enumeration en = metaHash.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				id.addMeta(key, (String)metaHash.get(key));
			}
		} else {
			// With no key attributes, every attribute is used. In main, the ID first holds
			// FirstName, then only GID once GID is a key, then only UUID once metadata is added.
			if (atts.isEmpty()) {
				atts = getAtts();
			}
			if (atts.size() > 0) {
				id = new FFObject(getType());
				for (int i=0; i<atts.size(); i++) {
					id.addAtt((FFAtt)atts.elementAt(i));
				}
			}
		}
		byte[] mesg = null;
		// A null id yields null bytes, and callers must check for that, as main does before
		// building a String.
		if (id != null) {
			// serialize the ID object, dropping anything
			// in front of the <FFObject> element
			try {
				String encoding = "UTF-8";
				String xml = id.toXML();
				// pos of 0 means the text already starts at the element. pos of -1 leaves the text
				// whole.
				int pos = xml.indexOf("<FFObject");
				if (pos > 0) {
					xml = xml.substring(pos);
				}
				// Every JVM must support UTF-8, so the catch below is not expected to run. If it
				// did, null would be returned.
				mesg = xml.getBytes(encoding);
			} catch (UnsupportedEncodingException usee) {
				System.err.println("ID Encoding error: " + usee.getMessage());
			}
		}
		return mesg;
	}

	/**
	 * retrieve Key Attribute List of this object
	 *
	 * @return the <CODE>Vector</CODE> of FFAtts.
	 * @see \#getAtt(String)
	 * @see \#addAtt(FFAtt)
	 * @see \#setAtt(FFAtt)
	 * @see \#getAtts()
	 * @see \#clearAtts()
	 * @see \#deleteAtt(FFAtt)
	 */
	public Vector getKeyAtts () {
		return getAtts(true);
	}

	/**
	 * retrieve the attribute LIST of this object
	 *
	 * @return the <CODE>Vector</CODE> of FFAtts.
	 * @see \#getAtt(String)
	 * @see \#addAtt(FFAtt)
	 * @see \#setAtt(FFAtt)
	 * @see \#clearAtts()
	 * @see \#deleteAtt(FFAtt)
	 */
	public Vector getAtts () {
		return getAtts(false);
	}

	/**
	 * retrieve the LIST of Attributes of this object
	 *
	 * @param keysOnly flag indicating whether or not we are interested in only
	 * Keys or ALL Attributes
	 * @return the <CODE>Vector</CODE> of FFAtts.
	 * @see \#getAtt(String)
	 * @see \#addAtt(FFAtt)
	 * @see \#setAtt(FFAtt)
	 * @see \#clearAtts()
	 * @see \#deleteAtt(FFAtt)
	 */
	private Vector getAtts (boolean keysOnly) {
		Vector atts = new Vector();
		NodeList nodes = inst.getChildNodes();
		// Only direct children are visited, in document order.
		for (int i=0; i<nodes.getLength(); i++) {
			Node nod = nodes.item(i);
			if (nod.getNodeType() == Node.ELEMENT_NODE) {
				Element tmp = (Element)nod;
				if (tmp.getTagName().equals("FFAtt")) {
					FFAtt att = new FFAtt(tmp);
					// With keysOnly false every FFAtt is returned. With keysOnly true only those
					// whose isKey() is true are returned.
					if (!keysOnly || (keysOnly && att.isKey())) {
						atts.addElement(att);
					}
				}
			}
		}

		return atts;
	}

	/**
	 * retrieve the EXPANSION LIST of this object
	 *
	 * @return the <CODE>Vector</CODE> of FFObjects.
	 * @see \#addObject(FFObject)
	 * @see \#setObject(FFObject)
	 * @see \#clearObjects()
	 * @see \#deleteObject(FFObject)
	 */
	public Vector getObjects () {
		Vector objects = new Vector();
		NodeList nodes = inst.getChildNodes();
		// Only direct child FFObjects are returned. Deeper ones are reached by calling this on
		// each child.
		for (int i=0; i<nodes.getLength(); i++) {
			Node nod = nodes.item(i);
			if (nod.getNodeType() == Node.ELEMENT_NODE) {
				Element tmp = (Element)nod;
				if (tmp.getTagName().equals("FFObject")) {
					FFObject obj = new FFObject(tmp);
					objects.addElement(obj);
				}
			}
		}

		return objects;
	}

	/**
	 * delete a particular attribute from our FFObject instance
	 *
	 * @see \#getAtt(String)
	 * @see \#addAtt(FFAtt)
	 * @see \#setAtt(FFAtt)
	 * @see \#getAtts()
	 * @see \#clearAtts()
	 */
	public void deleteAtt (FFAtt tbd) {getElement().removeChild(tbd.getElement());}

	/**
	 * delete a particular object from our FFObject instance
	 *
	 * @see \#addObject(FFObject)
	 * @see \#setObject(FFObject)
	 * @see \#getObjects()
	 * @see \#clearObjects()
	 */
	public void deleteObject (FFObject tbd) {getElement().removeChild(tbd.getElement());}

	/**
	 * filter the FFObject w/respect to a particular Search Query condition
	 *
	 * @see \#condCheck(FFCond)
	 */
	public boolean filter (FFCond cond) {
		Vector objects;

		// A null condition accepts every object.
		if (cond == null) {
			return true;	// BASE CASE!!!
		}
		// An object that passes keeps itself and drops each child that fails. An object that fails
		// returns false, and its parent removes it.
		if (condCheck(cond)) {
			// DOWN RECURSIVE CALLS!!!
			objects = getObjects();
			// getObjects returns a separate Vector, so deleting DOM children inside this loop does
			// not skip entries.
			for (int j=0; j<objects.size(); j++) {
				FFObject obj = (FFObject)objects.elementAt(j);
				if (!obj.filter(cond)) {
					deleteObject(obj);
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * filter the FFObject w/respect to a List of Search Query conditions (FFConds)
	 *
	 * @see \#filter(FFCond)
	 */
	protected boolean condCheck (FFCond cond) {
		FFCond thisCond;

		if (cond == null) {
			return true;	// BASE CASE!!!
		}

		// RULE: use FFCond specific "match"
		//			assign to "defmatch"

		Vector conds = cond.getConds();
		// Every return below compares its result with defmatch, so a condition whose match is
		// false inverts the outcome.
		boolean defmatch = cond.getMatch();	// cond "match" - sub-cond default match
		String type = cond.getType();

		// TRY CHILD RECURSIVE CALLS FIRST!!!
		for (int i=0; i<conds.size(); i++) {
			thisCond = (FFCond)conds.elementAt(i);
			boolean branch = condCheck(thisCond);
			if (branch && type.equals("ANY")) {
				return true == defmatch;
			} else if (!branch && type.equals("ALL")) {
				return false == defmatch;
			}
		}

		// CALLS TO RETRIEVE ALL ATTRIBUTES FOR QUERY!!!
		Hashtable queryAtts = cond.getDistinctAtts();
		Enumeration en = queryAtts.keys();
		while (en.hasMoreElements()) {
			String search = (String)en.nextElement();
			// If this object lacks a queried attribute, the result is a mismatch, whether the type
			// is ANY or ALL.
			FFAtt thisAtt = getAtt(search);
			if (thisAtt == null) {
				return false == defmatch;
			}
			Vector thisVals = thisAtt.getValues();
			for (int i=0; i<thisVals.size(); i++) {
				FFValue thisVal = (FFValue)thisVals.elementAt(i);
				Vector cvals = (Vector)queryAtts.get(search);
				for (int j=0; j<cvals.size(); j++) {
					FFValue cval = (FFValue)cvals.elementAt(j);
					if ((cval.getValue() != null) && !cval.getValue().equals("")) {
						boolean result = condCompare(thisVal,cval);
						if (result && type.equals("ANY")) {
							return true == defmatch;
						} else if (!result && type.equals("ALL")) {
							return false == defmatch;
						}
					}
				} // END for(j->cval)
			} // END for(i->thisVal)
		} // while(en)
		// Reached without stopping early: for ANY nothing matched (false), and for ALL nothing
		// failed (true), each passed through defmatch. Example: ALL with match false, where every
		// value compares true, returns false.
		return type.equals("ANY") ? false == defmatch : true == defmatch;
	}

	/**
	 * single atomic comparison of a UROM Attribute value
	 * w/respect to a query instance
	 *
	 * @param db the data base atom as a value (FFValue)
	 * @param query the query atom as a value (FFValue)
	 * @see \#FFValue
	 * @see \#filter(FFCond)
	 * @see \#condCheck(FFCond)
	 */
	protected boolean condCompare (FFValue db, FFValue query) {
		String dbval = db.getValue();
		String qval = query.getValue();
		String qoper = query.getOper();

		// A null query value matches only a null stored value.
		if (qval == null) {
			return dbval == null;
		} else if (qval == "") {
			return dbval == "";
		}
		// EQ is an exact, case-sensitive equals.
		if (qoper.equals("EQ")) {
			if (DEBUG) {
				System.err.println("  comparing '" + dbval + "' with '" + qval + "' [" + (dbval.equals(qval) ? "OK" : "KO") + "]");
			}
			if (dbval.equals(qval)) {
				return true;
			}
		} else if (qoper.equals("LK")) {
			// we need both the "?" (.) and "*" (.*) wildcards
			StringBuffer regex = new StringBuffer(qval);
			char lastChar;
			for (int i=qval.length()-1; i>=0; i--) {
				lastChar = regex.charAt(i);
				if (lastChar == '?') {
					regex.setCharAt(i,'.');
				} else if (lastChar == '*') {
					regex.insert(i,'.');
				} else if (lastChar == '.') {
					regex.insert(i,'\\');
				} else if ("\\|+{}()[]".indexOf(lastChar) >= 0) {
					regex.insert(i,'\\');
				}
			}
			// The "i" option makes LK matching case-insensitive, unlike EQ.
			RegularExpression re = new RegularExpression(regex.toString(), "iX");
			if (DEBUG) {
				System.err.println("  match '" + dbval + "' to regex '" + qval + "' [" + (re.matches(dbval) ? "OK" : "KO") + "]");
			}
			if (re.matches(dbval)) {
				return true;
			}
		} else {
			// An unknown operator is logged and counts as no match.
			System.err.println("  unsupported operator: " + qoper);
		}
		return false;
	}

	/**
	 * main method which tests the FFObject
	 */
	public static void main (String[] args) {
		FFObject obj = new FFObject("Person");
		FFAtt elem = new FFAtt("FirstName");
		elem.addValue(new FFValue("Brian"));
		obj.addAtt(elem);
		FFAtt elem2 = new FFAtt("FirstName");
		elem2.addValue(new FFValue("Steve"));
		obj.addAtt(elem2);

		System.out.println(obj.toText());
		System.out.println("\nID: (with atts)");
		System.out.println(new String(obj.getID()));

		FFAtt att = new FFAtt("GID", "8000");
		att.setKey(true);
		obj.addAtt(att);

		System.out.println("\n----");
		System.out.println(obj.toText());
		System.out.println("\nID: (with keys)");
		System.out.println(new String(obj.getID()));

		obj.addMeta("UUID", "0123456789ABCDEF");

		System.out.println("\n----");
		System.out.println(obj.toText());
		System.out.println("\nID: (with meta)");
		System.out.println(new String(obj.getID()));

		obj.clearAtts();
		obj.clearAllMetas();

		System.out.println("\n----");
		System.out.println(obj.toText());
		System.out.println("\nID: (empty)");
		System.out.println(new String(obj.getID() == null ? new byte[0] : obj.getID()));
		return;
	}

} // END class
/* END OF FILE -- FFObject.java */

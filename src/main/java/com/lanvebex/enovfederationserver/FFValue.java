package com.lanvebex.enovfederationserver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * FedServer Value
 * 
 * This class Extends the FFData class to make an <CODE>FFValue</CODE> which
 * represents a FedServer FFValue.  Values are always associated with
 * FFAtts and are the atomic notions of a UROM value -- i.e. the
 * elementary data that makes up the data (model).
 * <P>
 * 
 */
public
class FFValue extends FFData {

// - - - - - - - - - - - - - - - - - -
// Base variables
// - - - - - - - - - - - - - - - - - -

	/** string "tag" describing the instance of this class */
	protected static final String TAG = "FFValue";

// - - - - - - - - - - - - - - - - - -
// CTOR's, DTOR's
// - - - - - - - - - - - - - - - - - -

	/**
	 * Constructor for when the FedServer creates a FFValue
	 * 
	 * @param val the value of this FFValue
	 */
	public FFValue (String val) {
		// Each new value gets its own document, with the FFValue element as the root.
		doc = newDocument();
		inst = doc.createElement("FFValue");
		doc.appendChild(inst);
		setValue(val);
	}
 
	/**
	 * FFValue Constructor Reading from a byte array.
	 *
	 * @param data the byte array that will be associated with the FFValue
	 */
	public FFValue (byte[] data) {
		doc = newDocument();
		inst = doc.createElement("FFValue");
		doc.appendChild(inst);
		setData(data);
	}

	/**
	 * important constructor
	 * 
	 * @param inst the UROM Data instance
	 */
	protected FFValue (Element inst) {
		super(inst);
	}

	/**
	 * important constructor
	 * 
	 * @param inst the FF XML instance
	 * @param imp flag indicating whether or not this instance IS-an instance
	 */
	protected FFValue (Element inst, boolean imp) {
		super(inst,imp);
	}

// - - - - - - - - - - - - - - - - - -
// Documented Methods
// - - - - - - - - - - - - - - - - - -
 
	/**
	 * encoded content
	 * 
	 * @return true if the content has an encoding set.
	 */
	public boolean isBinary () {return getEncoding() != null;}

	/**
	 * retrieve the textual content out of this FFValue instance
	 *
	 * @return the value, or null if there is none
	 * @see \#toXML()	
	 * @see \#toText()	
	 */
	public String getValue () {
		// Only the first child is read, and setValue keeps at most one text node. With no child
		// the result is null. After setValue("") it is "".
		Node nod = inst.getFirstChild();
		String retval;
		if (nod != null) {
			retval = nod.getNodeValue();
		} else {
			retval = null;
		}
		return retval;
	}

	/**
	 * sets the textual content of this value instance
	 *
	 * @param val the value of the data to associate
	 * @see \#getValue()
	 */
	public void setValue (String val) {
		// The old text is removed first. A null val leaves the element empty, so getValue then
		// returns null.
		clearValue();
		if (val != null) {
			Text txt = doc.createTextNode(val);
			inst.appendChild(txt);
		}
	}


	/**
	 * remove the textual content from our FFValue instance
	 */
	private void clearValue () {
		Node nod = inst.getFirstChild();
		if (nod != null) {
			inst.removeChild(nod);
		}
	}

	/**
	 * FF Atom filter operator
	 *
	 * @param oper the operator (String) to use
	 * @see \#getOper()
	 */
	public void setOper (String oper) {inst.setAttribute("OPER",oper);}

	/**
	 * FF Atom filter operator
	 *
	 * @return the oper (String) to use, "EQ" if none is set
	 * @see \#setOper(String)
	 */
	public String getOper () {
		// An unset operator defaults to "EQ", which selects the exact-match branch in
		// FFObject.condCompare.
		if (inst.hasAttribute("OPER")) {
			return inst.getAttribute("OPER");
		} else {
			return "EQ";
		}
	}

	/**
	 * main method which tests the FFValue
	 */
	public static void main (String[] args) {
		FFValue val=null;
		String retval;

		if (args.length == 0) {
			val = new FFValue("Brian");
			System.out.println(val.toText());
			val.setValue("STEVE");
			System.out.println(val.toText());
			val.setData("This\tis only\n\ta test...".getBytes());
			System.out.println("\nEncoded FFValue:");
			System.out.println(val.toText());
		} else {
			
			val = new FFValue(args[0].getBytes());
			System.out.println("You entered '" + new String(val.getData()) + "'\n");
			System.out.println(val.toText());
		}

		// Values with an encoding are read back through getData. Plain values are read through
		// getValue.
		retval = val.isBinary() ? new String(val.getData()) : val.getValue();
		System.out.println("\nDecoded Value:");
		System.out.println(retval);
	}

} // END class
/* END OF FILE -- FFValue.java */

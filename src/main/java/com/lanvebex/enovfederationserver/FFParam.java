package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.Tools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * FedServer UROM Parameter
 * 
 * This class Extends the FFBase class to make an <CODE>FFParam</CODE> which
 * represents a FedServer FFParam.
 * <P>
 * 
 */
public
class FFParam extends FFBase {

// - - - - - - - - - - - - - - - - - -
// Base variables
// - - - - - - - - - - - - - - - - - -

	/** string "tag" describing the instance of this class */
	protected static final String TAG = "FFParam";

// - - - - - - - - - - - - - - - - - -
// CTOR's, DTOR's
// - - - - - - - - - - - - - - - - - -

	/**
	 * default constructor
	 * 
	 */
	public FFParam (String name) {this(name, null, null);}

	/**
	 * default constructor
	 * 
	 */
	public FFParam (String name, String val) {this(name, val, null);}

	/**
	 * default constructor
	 * 
	 */
	public FFParam (String name, String val, String data) {
		inst = doc.createElement("FFParam");
		setValue(val);
		// The name is stored through Tools.toMixedCase, and getName and hasName normalize again,
		// so names compare in that form. A null val leaves VALUE unset, so getValue returns "".
		setName(name);
		// Without data no text child is added, and getData returns null.
		if (data != null) {
			setData(data);
		}
	}

	/**
	 * important constructor
	 * 
	 * @param inst the UROM Parameter instance
	 */
	protected FFParam (Element inst) {
		super(inst);
	}

	/**
	 * important constructor
	 * 
	 * @param inst the FF XML instance
	 * @param imp flag indicating whether or not this instance IS-an instance
	 */
	protected FFParam (Element inst, boolean imp) {
		super(inst,imp);
	}

// - - - - - - - - - - - - - - - - - -
// Documented Methods
// - - - - - - - - - - - - - - - - - -
 
	/**
	 * FF Parameter Name
	 * 
	 * @param name the FF Parameter name
	 * @see \#getName()
	 * @see \#hasName(String)
	 */
	public void setName (String name) {inst.setAttribute("NAME",Tools.toMixedCase(name));}

	/**
	 * FF Parameter Name
	 *
	 * @return the FF Parameter name
	 * @see \#setName(String)	
	 * @see \#hasName(String)	
	 */
	public String getName () {return Tools.toMixedCase(inst.getAttribute("NAME"));}

	/**
	 * FF Parameter Name
	 *
	 * @return true if this parameter has the given name
	 * @see \#setName(String)	
	 * @see \#getName()	
	 */
	public boolean hasName (String name) {return Tools.toMixedCase(name).equals(getName());}

	/**
	 * FF Parameter Value
	 * 
	 * @param val the FF Parameter Value
	 * @see \#getValue()
	 */
	public void setValue (String val) {
		// null leaves any existing VALUE in place rather than removing it.
		if (val != null) {
			inst.setAttribute("VALUE",val);
		}
	}

	/**
	 * FF Parameter Value
	 *
	 * @return the FF Parameter Value
	 * @see \#setValue(String)	
	 */
	public String getValue () {return inst.getAttribute("VALUE");}

	/**
	 * retrieve the textual content out of this FFParam instance
	 *
	 * @return the data, or null if there is none
	 * @see \#setData(String)
	 */
	public String getData () {
		String data = null;
		// Only the first child is read. setData keeps at most one text node there.
		Node nod = inst.getFirstChild();
		if (nod != null) {
			data = nod.getNodeValue();
		}
		return data;
	}

	/**
	 * sets the textual content of this parameter instance
	 *
	 * @param val the value of the data to associate
	 * @see \#getData()
	 */
	public void setData (String val) {
		// clearData removes just the first child, which is the single text node this class writes.
		// Calling setData again therefore replaces it.
		clearData();
		Text txt = doc.createTextNode(val);
		inst.appendChild(txt);
	}

	/**
	 * remove the textual content from our FFParam instance
	 */
	private void clearData () {
		Node nod = inst.getFirstChild();
		if (nod != null) {
			inst.removeChild(nod);
		}
	}

	/**
	 * main method which tests the FFParam
	 */
	public static void main (String[] args) {
		FFParam param=null;
	}

} // END class
/* END OF FILE -- FFParam.java */

/*
 * Wraps an FFCond DOM element that describes a query condition: TYPE holds ANY or ALL, MATCH a
 * true/false flag, NAME an optional label, and the children are nested FFCond elements and FFAtt
 * attribute elements. Callers build a tree by adding copies of other conditions and attributes,
 * then read it back either as flat lists or as a single Hashtable. The same tree is turned into
 * SQL, LDAP or XPath text by running an XSL stylesheet through doXSLT, which it inherits from
 * FFBase.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;
import com.lanvebex.enovfederationserver.util.Tools;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FFCond extends FFBase {

  protected final static String TAG = "FFCond";
  public static final String TYPE_ANY = "ANY";
  public static final String TYPE_ALL = "ALL";

  // Constructors
  public FFCond(String type) {
    this(type, true);
  }

  /**
   * Builds a new condition element on the inherited doc and appends it as that document's child.
   * TYPE is stored as given and is not checked against TYPE_ANY or TYPE_ALL. MATCH is written as
   * the literal "true" or "false" that getMatch later reads.
   */
  public FFCond(String type, boolean name_match) {
    inst = doc.createElement(TAG);
    doc.appendChild(inst);
    inst.setAttribute("TYPE", type);
    inst.setAttribute("MATCH", name_match ? "true" : "false");
  }

  public FFCond(Element root) {
    super(root);
  }

  public FFCond(Element root, boolean copy) {
    super(root, copy);
  }

  //
  //  FFRequest part
  //

  public void setName(String name) {
    // A null name leaves any existing NAME untouched. Otherwise the stored value is the
    // Tools.toMixedCase result, which is what getName and hasName compare against.
    if (name != null) {
      inst.setAttribute("NAME", Tools.toMixedCase(name));
    }
  }

  public String getName() {
    return Tools.toMixedCase(inst.getAttribute("NAME"));
  }

  public boolean hasName(String name) {
    // Both sides pass through Tools.toMixedCase, so a name matches whatever form setName stored
    // for it.
    return (Tools.toMixedCase(name).equals(getName()));
  }

  public void setType(String type) {
    inst.setAttribute("TYPE", type);
  }

  public String getType() {
    return inst.getAttribute("TYPE");
  }

  public void setMatch(boolean match) {
    inst.setAttribute("MATCH", match ? "true" : "false");
  }

  public boolean getMatch() {
    String match = inst.getAttribute("MATCH");
    // DOM getAttribute returns "" for a missing attribute, so a condition without MATCH counts as
    // true; any text other than "true" reads as false.
    if (match == null || match.length() == 0) match = "true";
    return match.equals("true");
  }

  public FFCond addCondition(FFCond cond) {
    // importNode with deep=true copies the whole subtree into this document, and the returned
    // wrapper points at that copy. Later edits to the argument therefore do not reach this tree.
    Element root = (Element)doc.importNode(cond.getElement(), true);
    inst.appendChild(root);
    return new FFCond(root);
  }

  public FFAtt addAtt(FFAtt att) {
    Element root = (Element)doc.importNode(att.getElement(), true);
    inst.appendChild(root);
    return new FFAtt(root);
  }

  public FFAtt setAtt(FFAtt att) {
    // Every attribute returned by getAtts is removed first, so the given one is the only attribute
    // left among those.
    clearAtts();
    return addAtt(att);
  }

  public Vector addAtts(Vector atts) {
    Vector res = new Vector();
    for (int i=0; i<atts.size(); i++) {
      res.addElement(addAtt((FFAtt)atts.elementAt(i)));
    }
    return res;
  }

  public Vector setAtts(Vector atts) {
    clearAtts();
    return addAtts(atts);
  }

  public void deleteAtt(FFAtt att) {
    // removeChild needs the element to be a direct child of this condition's element; DOM throws a
    // DOMException otherwise, for example for an FFAtt taken from another condition.
    inst.removeChild(att.getElement());
  }

  public void clearAtts() {
    // getAtts is collected into a Vector first, so the removals do not disturb the iteration.
    Vector atts = getAtts();
    for (int i=0; i<atts.size(); i++) {
      deleteAtt((FFAtt)atts.elementAt(i));
    }
    return;
  }

  public void deleteCondition(FFCond cond) {
    inst.removeChild(cond.getElement());
  }

  public Vector getAtts() {
    Vector atts      = new Vector();
    Vector inst_atts = DOM.getElementsByTag(inst, "FFAtt");
    for (int i=0; i<inst_atts.size(); i++) {
      Element elem = (Element)inst_atts.elementAt(i);
      atts.addElement(new FFAtt(elem));
    }
    return atts;
  }

  public Hashtable getCorrelatedAtts() {
    Hashtable res  = new Hashtable();
    Vector    atts = getAtts();
    for (int i=0; i<atts.size(); i++) {
      FFAtt   att = (FFAtt)atts.elementAt(i);
      // Only attributes with a non-empty "Correlated" meta value are kept. If two of them share a
      // name, the later put overwrites the earlier entry.
      String  lnk = att.getMetaValue("Correlated");
      if (lnk != null && lnk.length() > 0) {
        res.put(att.getName(), lnk);
      }
    }
    return res;
  }

  public Hashtable getDistinctAtts() {
    Hashtable res = new Hashtable();
    Vector    atts = DOM.getElementsByTag(inst, "FFAtt");
    for (int i=0; i<atts.size(); i++) {
      Element  elem = (Element)atts.elementAt(i);
      FFAtt    att = new FFAtt(elem);
      String   name = att.getName();
      // Groups values by attribute name. The first FFAtt's getValues vector is stored as is, and
      // later FFAtts with the same name append into it: Author=[Fred] then Author=[Joe] yields
      // Author -> [Fred, Joe].
      if (res.containsKey(name)) {
        // Name already exists
        // :TODO: check users and values
        Vector  users = (Vector)res.get(name);
        Vector  uatts = att.getValues();
        for (int j=0; j<uatts.size(); j++) {
          users.addElement(uatts.elementAt(j));
        }
      } else {
        // Name doesn't exist, just add it
        res.put(name, att.getValues());
      }
    }
    return res;
  }

  public Vector getConds() {
    Vector conds = new Vector();
    Vector insts = DOM.getElementsByTag(inst, TAG);
    for (int i=0; i<insts.size(); i++) {
      Element elem = (Element)insts.elementAt(i);
      conds.addElement(new FFCond(elem));
    }
    return conds;
  }

  public Vector getChildren() {
    Vector    child = new Vector();

    // Unlike the tag-based lookups above, this walks only the direct children, in document order;
    // text nodes and elements with other tag names are skipped.
    NodeList   nl = inst.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element e = (Element) n;
        if(e.getTagName().equals(FFCond.TAG))
          child.addElement(new FFCond(e));
        else
          if(e.getTagName().equals("FFAtt"))
            child.addElement(new FFAtt(e));

      }
    }

    return child;
  }

  //
  //Convertion
  //

  public String toSQL() {
    return toXSL("xslt/FFRequest2SQL.xsl");
  }

  public String toPreparedSQL() {
    // Uses the same stylesheet as toSQL, passing the StatementType parameter as "prepared" to the
    // transform.
    Hashtable parms = new Hashtable();
    parms.put("StatementType", "prepared");
    return toXSL("xslt/FFRequest2SQL.xsl", parms);
  }

  public String toLDAP() {
    return toXSL("xslt/FFRequest2LDAP.xsl");
  }

  public String toXPath() {
    return toXSL("xslt/FFCond2XPath.xsl");
  }

  public String toXSL(String uri) {
    // Any failure is printed to stderr and turned into an empty string, so callers get "" instead
    // of an exception.
    try {
      return doXSLT(uri, null);
    } catch (Exception e) {
      System.err.println("Error in XSL file: "+uri);
      System.err.println(e.getMessage());
      return "";
    }
  }

  /**
  * Test implementation
  */

  public static void main(String[] args) {
    try {
      // Builds an ANY of two ALL groups, one testing PartNumber and Revision and one testing
      // Author, and prints the tree as XML, SQL, LDAP and XPath.
      FFCond top_cond = new FFCond(FFCond.TYPE_ANY);
      FFCond cond_1 =
          top_cond.addCondition(new FFCond(FFCond.TYPE_ALL));
      cond_1.addAtt(new FFAtt("PartNumber", "12345"));
      cond_1.addAtt(new FFAtt("Revision", "A*", "STR", "LK"));

      FFCond cond_2 =
          top_cond.addCondition(new FFCond(FFCond.TYPE_ALL));
      cond_2.addAtt(new FFAtt("Author","Fred"));

      System.out.println("\ntoXML():");
      System.out.println(top_cond.toText());

      System.out.println("\ntoSQL():");
      System.out.println(top_cond.toSQL());

      System.out.println("\ntoLDAP():");
      System.out.println(top_cond.toLDAP());

      System.out.println("\ntoXPath():");
      System.out.println(top_cond.toXPath());

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}

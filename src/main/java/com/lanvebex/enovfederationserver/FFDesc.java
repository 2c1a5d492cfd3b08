/*
 * Wraps an XML document held by the base class, in its fields doc and inst, and tags it with a
 * type code that decides which operations act. For PROCESS_WSDL it lists the operation names under
 * portType. It can also cut a copy down to one process's messages, portType operation and binding
 * operation, and serialize that copy. For OBJECT_SCHEMA and ATTRIBUTE_SCHEMA it edits xs:element
 * entries appended under inst. Attribute entries carry a name and optional type; object entries
 * nest xs:complexType and xs:sequence, which hold ref="FFAtt:name" elements. Most public methods
 * check the type code first and return false, null or an empty vector when it does not match.
 */
package com.lanvebex.enovfederationserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class containing a description.
 *
 */
public class FFDesc extends FFBase
{
        /**
         * Returned by ident(), which main prints first.
         */
        private static final String ID = "$Id: FFDesc.java,v 1.13 2002/12/13 13:32:46 jdoe Exp $";

        /**
         * Codes stored in type; FRAMEWORK_SCHEMA, OUTCOME_SCHEMA and TASKLIST_SCHEMA are checked
         * by no method here, so for them every type-checked method returns false, null or an empty
         * vector.
         */
        public static final int     PROCESS_WSDL = 0;
        public static final int     FRAMEWORK_SCHEMA = 1;
        public static final int     OUTCOME_SCHEMA   = 2;
        public static final int     OBJECT_SCHEMA    = 3;
        public static final int     ATTRIBUTE_SCHEMA = 4;
        public static final int     TASKLIST_SCHEMA  = 5;

        /**
         * The -1 default is always overwritten, since every constructor assigns type.
         */
        private int                 type      = -1;
        private long                timestamp = 0;
        
        /**
         * Create an empty description of the specified type.
         *
         * @param type      FFDesc type.
         */
        public FFDesc(int type)
        {
                super();
                this.type = type;
                // Milliseconds since the epoch at construction; no method in this class updates it
                // after the document is edited, so getTimestamp reports creation time only.
                timestamp = (new java.util.Date()).getTime();
        }

        // ============================================================
        // Constructors
        // ============================================================

        /**
         * Create description from an InputStream.
         *
         * @param is        InputStream containing an XML description.
         * @param type      FFDesc type.
         * @throws SAXException SAX Parser cannot parse input.
         * @throws IOException  IO problem.
         */
        public FFDesc( InputStream is, 
                       int type )
        throws SAXException, IOException
        {
                // Parsing happens in the base constructor; if it throws SAXException or
                // IOException, the exception propagates and no FFDesc is created.
                super(is);     
                this.type = type;
                timestamp = (new java.util.Date()).getTime();
        }

        /**
         * Create description from an Reader.
         *
         * @param reader    Reader containing an XML description.
         * @param type      FFDesc type.
         * @throws SAXException SAX Parser cannot parse input.
         * @throws IOException  IO problem.
         */
        public FFDesc( Reader reader, 
                       int type )
        throws SAXException, IOException
        {
                super(reader);     
                this.type = type;
                timestamp = (new java.util.Date()).getTime();
        }

        /**
         * Create description from an XML file.
         *
         * @param file      File containing an XML description.
         * @param type      FFDesc type.
         * @throws SAXException SAX Parser cannot parse input.
         * @throws IOException  IO problem.
         */
        public FFDesc( File file, 
                       int type )
        throws SAXException, IOException
        {
                super(file);     
                this.type = type;
                timestamp = (new java.util.Date()).getTime();
        }
        
        /**
         * Create description from a URL.
         *
         * @param url       URL containing an XML description.
         * @param type      FFDesc type.
         * @throws SAXException SAX Parser cannot parse input.
         * @throws IOException  IO problem.
         */
        public FFDesc( URL url, 
                       int type )
        throws SAXException, IOException
        {
                super(url);
                this.type = type;
                timestamp = (new java.util.Date()).getTime();
        }
        
        //------------------------------------------------------------
        // Protected constructors
        //------------------------------------------------------------
        
        /**
         * Wrap an existing Element as a FFDesc.
         * @param element   Element containing XML description.
         * @param type      FFDesc type.
         */
        protected FFDesc( Element element, 
                          int type )
        {
                super(element);
                this.type = type;
                timestamp = (new java.util.Date()).getTime();
        }

        /**
         * Wrap an existing or new document and associated Element
         * as FFDesc.
         *
         * @param element   Element to wrap 
         * @param create    If true, create a new Document and import the 
         *                  specified element
         * @param type      FFDesc type.
         */
        protected FFDesc(Element element, 
                         boolean create,
                         int type )
        {
                // getProcessWSDL uses this form with create set to true to get the copy it prunes.
                super(element, create);
                this.type = type;
                timestamp = (new java.util.Date()).getTime();
        }

        // ------------------------------------------------------------
        // Processes
        // ------------------------------------------------------------

        /**
         * Return a vector of process names.
         *
         * @return          Process names.
         */
        public Vector getProcesses()
        {
                Element         portType_ele = null;
                Vector          vector       = new Vector();
                
                // Non-WSDL descriptions get an empty vector rather than null.
                if (type != PROCESS_WSDL)
                        return vector;

                // Parse port type elements for operations.
                portType_ele = getElementByTag("portType");
                // getElementsByTagName searches every descendant of the chosen portType element,
                // so nested operation elements count too, and the vector follows document order.
                NodeList nl = portType_ele.getElementsByTagName("operation");
                for (int i=0; i<nl.getLength(); i++) {
                        Element ele = (Element)nl.item(i);
                        // An operation without a name attribute adds an empty string, since DOM
                        // getAttribute returns "" for an absent attribute.
                        vector.addElement(ele.getAttribute("name"));
                }

                return vector;
        }

        // ------------------------------------------------------------
        // Utility Functions
        // ------------------------------------------------------------

        /**
         * @return the schema type
         */
        public int getType()
        {
                return type;
        }

        public long getTimestamp()
        {
                return timestamp;
        }
        
        /**
         * Return the WSDL document of a process.
         *
         * @param process   Process name.
         * @return          WSDL document.
         */
        public String getProcessWSDL( String process )
        {
                Element         portType_ele  = null;
                Element         binding_ele   = null;
                FFBase          proc          = null;
                boolean         found         = false;
                
                // Only PROCESS_WSDL descriptions can yield a process document.
                if (type != PROCESS_WSDL )
                        return null;

                // Copy into new desc.
                proc = new FFDesc(inst, true, type );

                // List of message elements.
                NodeList nl_message = proc.inst.getElementsByTagName("message");
                // The NodeList is live and shrinks as messages are removed, so the loop walks
                // backwards to keep the indices of unvisited items valid.
                for (int i=nl_message.getLength()-1; i>=0; i-- ) {
                        Element ele = (Element)nl_message.item(i);
                        // For process "Order", only messages named exactly "Order-Request" or
                        // "Order-Response" survive; found becomes true if at least one of them
                        // exists.
                        if (ele.getAttribute("name").equals(process +
                            "-Request") || 
                            ele.getAttribute("name").equals(process +
                            "-Response"))
                                found = true;
                        else
                                ele.getParentNode().removeChild(ele);
                }

                // PortType
                if (found == true) {
                        // Pruning portType and binding only happens when a matching message was
                        // found; otherwise the result is null anyway.
                        portType_ele = proc.getElementByTag("portType");
                        NodeList nl_portType = 
                            portType_ele.getElementsByTagName("operation");
                        for (int i=nl_portType.getLength()-1; i>=0; i--
                             ) {
                                Element ele = (Element)nl_portType.item(i);
                                // Name matching is exact and case-sensitive, so only operations
                                // named exactly as the process remain; the loop runs backwards for
                                // the same live-list reason as above.
                                if (!ele.getAttribute("name").equals(process))
                                        ele.getParentNode().removeChild(ele);
                        }
                
                        // Binding
                        binding_ele = proc.getElementByTag("binding");
                        NodeList nl_binding = 
                            binding_ele.getElementsByTagName("operation");
                        // The binding is pruned the same way, keeping its operation entries
                        // consistent with the pruned portType.
                        for (int i=nl_binding.getLength()-1; i>=0; i--) {
                                Element ele = (Element)nl_binding.item(i);
                                if (!ele.getAttribute("name").equals(process))
                                        ele.getParentNode().removeChild(ele);
                        }
                }
                
                // If process does not exist, return null.
                String xml = null;
                // A process with an operation but no matching Request or Response message still
                // returns null.
                if (found == true) {
                        // normalize merges adjacent text nodes left behind by the removals before
                        // the copy is serialized.
                        proc.doc.normalize();
                        xml = proc.toXML();
                }
                
                return xml;
        }

        // ------------------------------------------------------------
        // Schema Gets, Exists
        // ------------------------------------------------------------

        public boolean exists(String name)
        {
                // Only attribute and object schemas hold the pools searched here.
                if (type != ATTRIBUTE_SCHEMA && type != OBJECT_SCHEMA )
                        return false;

                // List of schema elements.
                NodeList nl_xs = inst.getElementsByTagName("xs:element");
                // Matches the literal tag name "xs:element" anywhere in the tree, so the schema
                // must use the xs prefix. Reference entries inside sequences carry ref, not name,
                // so they normally never match.
                for (int i=0; i<nl_xs.getLength(); i++) {
                        Element ele = (Element)nl_xs.item(i);
                        if (name.equals(ele.getAttribute("name")))
                                return true;
                }
                return false;
        }
        
        public boolean hasAtt(FFAtt att)
        {
                if (type != ATTRIBUTE_SCHEMA)
                        return false;
                // An attribute is found by its name.
                return exists(att.getName());
        }
        public boolean hasObject(FFObject object)
        {
                if (type != OBJECT_SCHEMA)
                        return false;
                // An object is found by its type string, not by any name, because pool entries are
                // named after the object type.
                return exists(object.getType());
        }

        // ------------------------------------------------------------
        // Schema Manipulators
        // ------------------------------------------------------------

        public boolean setAttPool(FFAtt att)
        {
                // Replaces an attribute definition: the old entry is removed and a new one is
                // appended at the end of inst, so its position changes.
                if (type != ATTRIBUTE_SCHEMA)
                        return false;
                
                // The false return for an absent attribute is ignored, so setAttPool also adds
                // attributes that were not there.
                deleteAtt(att);
                putAttInPool(att);
                return true;
        }

        public boolean deleteAtt(FFAtt att)
        {
                if (type != ATTRIBUTE_SCHEMA)
                        return false;

                // List of schema elements.
                NodeList nl_xs = inst.getElementsByTagName("xs:element");
                // Removes only the first entry with a matching name and returns at once, so
                // duplicate entries stay.
                for (int i=0; i<nl_xs.getLength(); i++) {
                        Element ele = (Element)nl_xs.item(i);
                        if (att.getName().equals(ele.getAttribute("name"))) {
                                Node parent = ele.getParentNode();
                                parent.removeChild(ele);
                                return true;
                        }
                }
                return false;
        }

        public boolean addAttPool(FFAtt att)
        {
                if (type != ATTRIBUTE_SCHEMA)
                        return false;

                // Progress is printed to standard output on every call.
                System.out.println("Checking for att: " + att.getName());
                // Unlike setAttPool, an existing name is left as is and the call returns false.
                if (hasAtt(att))
                        return false;
                
                System.out.println("Adding att to pool: " + att.getName());
                putAttInPool(att);
                return true;
        }

        public boolean setAttObject(FFAtt att, FFObject object)
        {
                // The object is looked up by its type string.
                return setAttObject(att, object.getType());
        }
        
        public boolean setAttObject(FFAtt att, String type)
        {
                // The parameter named type shadows the field, so the schema code must be read
                // through this.type.
                if (this.type != OBJECT_SCHEMA)
                        return false;

                NodeList nl_xs = inst.getElementsByTagName("xs:element");
                for (int i=0; i<nl_xs.getLength(); i++) {
                        Element ele_xs = (Element)nl_xs.item(i);
                        // Only the first xs:element whose name equals the object type is edited.
                        if (ele_xs.getAttribute("name").equals(type)) {
                                // Assumes the entry has an xs:complexType containing an
                                // xs:sequence, the shape putObjInPool builds; item(0) takes the
                                // first of each.
                                Element ct = (Element) 
                                    ele_xs.getElementsByTagName("xs:complexType").item(0);
                                Element seq = (Element) 
                                    ct.getElementsByTagName("xs:sequence").item(0);
                                
                                // Remove any existing reference to the
                                // attribute before adding it again.
                                NodeList nl_refs = 
                                    seq.getElementsByTagName("xs:element");
                                for (int j=0; j<nl_refs.getLength(); j++) {
                                        Element ref = (Element)nl_refs.item(j);
                                        // The reference value is built as "FFAtt:" plus the name,
                                        // e.g. attribute Needles gives "FFAtt:Needles", the same
                                        // form addAttSequence writes.
                                        if (ref.getAttribute("ref").equals("FFAtt:" +  att.getName()))
                                                ref.getParentNode().removeChild(ref);
                                }
                                // The new reference is appended, so a re-set attribute moves to
                                // the end of the sequence.
                                addAttSequence(att, seq);
                                return true;
                        }
                }
                // False when no object entry has that type.
                return false;
        }


        public boolean addAttObject(FFAtt att, FFObject object)
        {
                return addAttObject(att, object.getType());
        }

        /**
         * Add an attribute to an object type.
         *
         * @param att       FFAtt object.
         * @param type      Object type.
         * @return          Success or failure.
         */
        public boolean addAttObject(FFAtt att, String type)
        {
                // Same lookup as setAttObject, but an existing reference is kept rather than
                // replaced.
                if (this.type != OBJECT_SCHEMA)
                        return false;

                NodeList nl_xs = inst.getElementsByTagName("xs:element");
                for (int i=0; i<nl_xs.getLength(); i++) {
                        Element ele_xs = (Element)nl_xs.item(i);
                        if (ele_xs.getAttribute("name").equals(type)) {
                                Element ct = (Element) 
                                    ele_xs.getElementsByTagName("xs:complexType").item(0);
                                Element seq = (Element) 
                                    ct.getElementsByTagName("xs:sequence").item(0);
                                
                                // See if it's already in the model.  If so,
                                // return quietly.
                                NodeList nl_refs = 
                                    seq.getElementsByTagName("xs:element");
                                for (int j=0; j<nl_refs.getLength(); j++) {
                                        Element ref = (Element)nl_refs.item(j);
                                        // A duplicate reference makes the call return false with
                                        // the schema unchanged.
                                        if (ref.getAttribute("ref").equals("FFAtt:" +  att.getName()))
                                                return false;
                                }
                                addAttSequence(att, seq);
                                return true;
                        }
                }
                return false;
        }

        public boolean addObject(FFObject object)
        {
                if (type != OBJECT_SCHEMA)
                        return false;

                // Objects whose type already has an entry are rejected.
                if (hasObject(object))
                        return false;

                // The entry must exist before the loop, since addAttObject finds it by type. Only
                // ref entries are added; no attribute definition is put in this document's pool.
                putObjInPool(object);
                Enumeration atts = object.getAtts().elements();
                while (atts.hasMoreElements())
                        addAttObject((FFAtt) atts.nextElement(), object);
                return true;
        }

        public boolean setObject(FFObject object)
        {
                if (type != OBJECT_SCHEMA)
                        return false;

                // The old entry is removed with its sequence, so stale references disappear. The
                // rebuilt entry holds only the object's current attributes and sits at the end of
                // inst.
                deleteObject(object);
                putObjInPool(object);
                Enumeration atts = object.getAtts().elements();
                while (atts.hasMoreElements())
                        addAttObject((FFAtt) atts.nextElement(), object);
                return true;
        }

        public boolean deleteObject(FFObject object)
        {
                if (type != OBJECT_SCHEMA)
                        return false;

                NodeList nl_xs = inst.getElementsByTagName("xs:element");
                for (int i=0; i<nl_xs.getLength(); i++) {
                        Element ele = (Element)nl_xs.item(i);
                        // Removing the xs:element also removes its nested complexType and
                        // sequence; only the first match is removed.
                        if (ele.getAttribute("name").equals(object.getType())) {
                                Node parent = ele.getParentNode();
                                parent.removeChild(ele);
                                return true;
                        }
                }
                return false;
        }
        

        private void addAttSequence(FFAtt att, Element seq)
        {
                // createElement without a namespace makes an element whose tag name is literally
                // "xs:element", which is what the getElementsByTagName lookups above match.
                Element att_ele = doc.createElement("xs:element");
                att_ele.setAttribute("ref", "FFAtt:" + att.getName());
                seq.appendChild(att_ele);
        }

        private void putAttInPool(FFAtt att)
        {
                Element att_ele = doc.createElement("xs:element");
                att_ele.setAttribute("name", att.getName());
                // STR, INT and NUM map to xs:string, xs:integer and xs:double. Any other type code
                // gets no "type" attribute.
                if (att.getType().equals("STR")) 
                        att_ele.setAttribute("type", "xs:string");
                else if (att.getType().equals("INT"))
                        att_ele.setAttribute("type", "xs:integer");
                else if (att.getType().equals("NUM"))
                        att_ele.setAttribute("type", "xs:double");
                // Appended directly under inst, after existing entries. doc must own inst, or DOM
                // rejects the append.
                inst.appendChild(att_ele);
        }

        private void putObjInPool(FFObject object)
        {
                // Builds the xs:element, xs:complexType, xs:sequence nesting that setAttObject and
                // addAttObject expect when they take item(0).
                Element obj_ele = doc.createElement("xs:element");
                obj_ele.setAttribute("name", object.getType());
                inst.appendChild(obj_ele);
                Element ct = doc.createElement("xs:complexType");
                obj_ele.appendChild(ct);
                Element seq = doc.createElement("xs:sequence");
                ct.appendChild(seq);
        }

        private static String ident()
        {
                return(ID);
        }

        // ------------------------------------------------------------
        // Test Code
        // ------------------------------------------------------------

        public static void main( String args[])
        {
                File        f = null;
                FFDesc  desc = null;
                
                System.out.println(ident());
                
                // The relative path is resolved against the working directory.
                f = new File("soap/FFObject.xsd");
                try {
                        desc = new FFDesc(f, OBJECT_SCHEMA);
                        System.out.println(desc.toXML());

                        FFObject obj = new FFObject("HAYSTACK");
                        FFAtt att = new FFAtt("Needles");

                        // The document is printed after each step so each change shows up: first
                        // the new HAYSTACK entry, then its "FFAtt:Needles" reference.
                        desc.addObject(obj);
                        System.out.println(desc.toXML());
                        desc.addAttObject(att, obj);
                        System.out.println(desc.toXML());
                        
                }
                catch ( Exception e ) {
                        // Any failure, including a missing file or a parse error, is printed and
                        // main returns normally.
                        System.out.println(e.getMessage());
                        e.printStackTrace();
                }
        }
}

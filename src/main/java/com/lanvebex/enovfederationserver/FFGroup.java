package com.lanvebex.enovfederationserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class FFGroup extends FFBase
{
        protected static final String   TAG      = "FFGroup";
        protected static final String   STAT_TAG = "STAT";
        
        /**
         * Static and shared by every group. It supplies the numeric suffix of default names such
         * as "GRP-1".
         */
        private static long             Counter  = 1;

        public static String Type_Object = "OBJ";
        public static String Type_Status = STAT_TAG;
        public static String Type_Data   = "DATA";

        /**
         * Create a new, empty object group.
         *
         * @param type      Object type.
         */
        public FFGroup(String type)
        {
                this(type, "GRP-" + Counter);
        }
        
        /**
         * Create a new, empty object group.
         *
         * @param type      Object type.
         * @param name      Group name.
         */
        public FFGroup( String type, String name )
        {
                // Builds the document as FFGroup with TYPE and NAME attributes and a STAT child
                // placed before any content. The status methods find that STAT child through
                // getElementByTag.
                Element stat_ele = doc.createElement(STAT_TAG);

                inst = doc.createElement(TAG);
                doc.appendChild(inst);
                inst.appendChild(stat_ele);
                
                setType(type);
                setName(name);
                // -1 marks a status that has not been set yet.
                setStatusCode(-1);
                // DATA groups start with an empty FFData so that getData has a child to return.
                if (type.equals(Type_Data))
                        setData(new FFData());
                Counter += 1;
        }

        /*
         * Wrap an existing FFGroup element.
         *
         * @param element   Element contain the xml for a group.
         */
        public FFGroup(Element element)
        {
                super(element);
        }

        /*
         * Wrap an existing FFGroup element with optional creation.
         *
         * @param element   Element contain the xml for a group.
         * @param create    Whether to create a new Document.
         */
        public FFGroup(Element element, boolean create)
        {
                super(element, create);
        }

        /**
         * Create object group filled with a single status object.
         *
         * @param e Exception to convert to an FFObject.
         */
        public FFGroup(Exception e)
        {
                // The group is named after the exception class. When the exception has no message,
                // the status message stays absent.
                this(Type_Status, e.getClass().getName());

                // Use the exception message as the status message, if any.
                String msg = e.getMessage();
                if (msg != null) 
                        setStatusMsg(e.getClass().getName() + ": " + msg);
                
        }

        /**
         * Create a group from an InputStream.
         *
         * @param is        InputStream containing an XML description.
         * @throws SAXException SAX Parser cannot parse input.
         * @throws IOException  IO problem.
         */
        public FFGroup( InputStream is )
        throws SAXException, IOException
        {
                // The parser reads the bytes, so the document's declared encoding is used.
                doc  = XML2Document(is);
                inst = doc.getDocumentElement();
        }

        /**
         * Create a group from an Reader.
         *
         * @param reader    Reader containing an XML description.
         * @throws SAXException SAX Parser cannot parse input.
         * @throws IOException  IO problem.
         */
        public FFGroup( Reader reader )
        throws SAXException, IOException
        {
                doc  = XML2Document(reader);
                inst = doc.getDocumentElement();
        }

        /**
         * Create a group from an XML file.
         *
         * @param file      File containing an XML description.
         * @throws SAXException SAX Parser cannot parse input.
         * @throws IOException  IO problem.
         */
        public FFGroup( File file )
        throws SAXException, IOException
        {
                super(file);
        }

        // ------------------------------------------------------------
        // Utility Functions
        // ------------------------------------------------------------

        public void setName(String name)
        {
                inst.setAttribute("NAME", name);
        }
        public String getName()
        {
                return (inst.getAttribute("NAME"));
        }
        public void setType(String type)
        {
                inst.setAttribute("TYPE", type);
        }
        public String getType()
        {
                return (inst.getAttribute("TYPE"));
        }
        public void setStatusCode( int code )
        {
            setStatusCode("" + code);
        }
        public void setStatusCode( String code )
        {
            getElementByTag(STAT_TAG).setAttribute("CODE", code);
        }
        public int getStatusCode()
        {
            String code = getElementByTag(STAT_TAG).getAttribute("CODE");
            return (code == null || code.length() == 0) ? -1 : Integer.parseInt(code);
        }
        public void setStatusMsg(String msg)
        {
            // Clears first so that STAT holds a single text child. getStatusMsg reads only the
            // first child.
            clearStatusMsg();
            Text text = doc.createTextNode(msg);
            getElementByTag(STAT_TAG).appendChild(text);
        }
        public String getStatusMsg()
        {
            Node msg = getElementByTag(STAT_TAG).getFirstChild();
            return (msg == null) ? null : msg.getNodeValue();
        }
        public void clearStatusMsg()
        {
            Node node = getElementByTag(STAT_TAG);
            Node msg = node.getFirstChild();
            if (msg != null)
                    node.removeChild(msg);
        }

        // ------------------------------------------------------------
        // Object Methods
        // ------------------------------------------------------------

        public FFObject addObject(FFObject object)
        {
                // Only OBJ groups store the object. For other types the argument is returned
                // unchanged and nothing is added.
                FFObject return_object = object;

                if (getType().equals(Type_Object)) {
                        // Import element into this document.
                        Element obj_ele = (Element)
                                doc.importNode(object.getElement(), true);
                        inst.appendChild(obj_ele);
                        return_object = new FFObject(obj_ele);
                }
                return return_object;
        }

        private void clearData()
        {
                if (getType().equals(Type_Data))
                {
                        NodeList nl = inst.getChildNodes();
                        // Walk backwards, the node list shrinks as data is removed
                        for (int i=nl.getLength()-1; i>=0; i--) {
                                Node node = nl.item(i);
                                if (node.getNodeType() != Node.ELEMENT_NODE)
                                        continue;
                                Element element = (Element) node;
                                if (element.getTagName().equals("FFData"))
                                        inst.removeChild(element);
                        }
                }
        }
        public FFData setData( FFData data)
        {
                FFData newData = null;

                if (getType().equals(Type_Data))
                {
                        // Replaces any existing FFData. Returns null, with no change, for groups
                        // that are not of type DATA.
                        clearData();
                        // Import element into this document.
                        Element ele = (Element)
                                doc.importNode(data.getElement(), true);
                        inst.appendChild(ele);
                        newData = new FFData(ele);
                }
                return newData;
        }
        public FFData getData()
        {
                FFData data = null;

                if (!getType().equals(Type_Data))
                        return null;
                
                NodeList nl = inst.getChildNodes();
                for (int i=0; i<nl.getLength(); i++) {
                        Node node = nl.item(i);
                        if (node.getNodeType() != Node.ELEMENT_NODE)
                                continue;
                        Element element = (Element) node;
                        // Only the first direct FFData child is returned, or null if there is
                        // none.
                        if (element.getTagName().equals("FFData"))
                        {
                                data = new FFData(element);
                                break;
                        }
                }
                return data;
        }
            
        /**
         * Delete an object from the group.
         *
         * @param object    Object to delete.
         */
        public void deleteObject(FFObject object)
        {
                if (!getType().equals(Type_Object))
                        return;

                // The object must wrap a direct child of this group's element, such as one
                // returned by addObject or getObjects. Otherwise DOM removeChild throws
                // NOT_FOUND_ERR.
                getElement().removeChild(object.getElement());
        }

        public FFObject setObject( FFObject object )
        {
                FFObject return_object = object;

                if (getType().equals(Type_Object)) {
                        clearObjects();
                        return_object = addObject(object);
                }
                return return_object;
        }

        /*
         * Clear all the objects from a group.
         */
        public void clearObjects()
        {
                // Removes only direct FFObject children, so the STAT element is kept.
                if (getType().equals(Type_Object)) { 
                        NodeList nl = inst.getChildNodes();
                        // Walk backwards since the child list is live.
                        for (int i=nl.getLength()-1; i>=0; i--) {
                                Node node = nl.item(i);
                                if (node.getNodeType() != Node.ELEMENT_NODE)
                                        continue;
                                Element element = (Element) node;
                                if (element.getTagName().equals("FFObject"))
                                        inst.removeChild(element);
                        }
                }
        }

        /**
         * Get a Vector of objects from the group.
         *
         * @return vector   Vector of objects.
         */
        public Vector getObjects()
        {
                // Returns null rather than an empty vector for groups that are not of type OBJ.
                // Only direct FFObject children are included.
                if (!getType().equals(Type_Object))
                        return null;

                Vector vector = new Vector();
                NodeList nl = inst.getChildNodes();
                for (int i=0; i<nl.getLength(); i++) {
                        Node node = nl.item(i);
                        if (node.getNodeType() != Node.ELEMENT_NODE)
                                continue;
                        Element element = (Element) node;
                        if (element.getTagName().equals("FFObject"))
                                vector.addElement(new FFObject(element));
                }
                return vector;
        }

        /**
         * Returns number of objects in a group.
         *
         * @return size     Number of objects in a group.
         */
        public int getSize()
        {
                // STAT groups report -1. DATA groups report the size of their FFData, 0 without one.
                if (getType().equals(Type_Object))
                        return getElementsByXPath("FFObject").size();
                else if (getType().equals(Type_Data))
                        return (getData() == null) ? 0 : getData().getSize();
                else
                        return -1;
        }

        public boolean filter(FFCond cond)
        {
                // Returns false, with no change, for groups that are not of type OBJ.
                if (getType().equals(Type_Object) == false)
                        return false;
                
                // Use a vector since it is non-live.
                Vector vector = getObjects();
                for (int i=0; i<vector.size(); i++) {
                        FFObject obj = (FFObject) vector.elementAt(i);
                        if (!obj.filter(cond))
                                deleteObject(obj);
                }
                return true;
        }
        
        //------------------------------------------------------------
        // Test Code
        // ------------------------------------------------------------

        public static void main( String args[])
        {
                FFGroup group = new FFGroup(Type_Object);
                group.setStatusMsg("HERE IS STATUS");
                group.setStatusCode(0);
                for (int i=0; i<2; i++) {
                        FFObject object = new FFObject("Person");
                        object.addAtt(
                                new FFAtt("FirstName")).addValue(
                                        new FFValue("Alex" + i));
                        object.addAtt(
                                new FFAtt("LastName")).addValue(
                                        new FFValue("Sample" + i));
                        object.addAtt(
                                new FFAtt("Salary")).addValue(
                                        new FFValue("$" + i));
                        group.addObject(object);
                }

                System.out.println("size = " + group.getSize());
                System.out.println("code = " + group.getStatusCode());
                System.out.println("msg = '" + group.getStatusMsg() + "'");

                FFCond c = new FFCond("ALL", false);
                c.addAtt(new FFAtt("LastName", "Sample1"));
                FFCond c2 = new FFCond("ANY", true);
                FFAtt att1 = new FFAtt("Salary", "$1");
                FFAtt att2 = new FFAtt("Salary", "$3");
                c2.addAtt(att1);
                c2.addAtt(att2);
                c.addCondition(c2);
                System.out.println("filter = " + c.toSQL());
                group.filter(c);
                System.out.println("size after filter = " + group.getSize());
                
        }
		
}

package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;
import com.lanvebex.enovfederationserver.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base for objects backed by the element inst inside the document doc.
 */
public abstract class FFBase implements Serializable {
    private static final String FF_DEBUG_PROP = "ff.debug";
    private static final String FF_VERBOSE_PROP = "ff.debug.verbose";

    // Debug flag used to determine whether to print debug info
    protected boolean DEBUG = false;
    protected boolean VERBOSE = false;

    // Meta XML Tag
    protected static final String MetaTAG = "FFMeta";

    // Element instance
    protected Element inst = null;

    // Document
    protected Document doc = null;

    // New Document Factory
    protected static DocumentBuilderFactory docFactory = null;

    // Document Builder
    protected static DocumentBuilder docBuilder = null;

    //
    // Constructors
    //

    // Creates a new XML Document for other classes to use
    protected Document newDocument() {
        // Returns null when the builder cannot be configured. The stack trace is only printed.
        Document newDoc = null;

        try {
            // Create new document factory if necessary
            if (docFactory == null) {
                // These settings apply to every later parse, since XML2Document uses the shared
                // builder.
                docFactory = DocumentBuilderFactory.newInstance();
                // Documents are built without namespace support
                docFactory.setNamespaceAware(false);
                // Keep external entities and DTDs out of parsed documents
                try {
                    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (ParserConfigurationException unsupported) {
                    // Parser doesn't know these features, go on with its defaults
                }
                docFactory.setExpandEntityReferences(false);
            }

            // Create new document builder if necessary
            if (docBuilder == null) {
                docBuilder = docFactory.newDocumentBuilder();
            }

            // Create new document
            newDoc = docBuilder.newDocument();
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        }

        return newDoc;
    }

    /**
     * Every constructor runs this first, which guarantees docBuilder exists before any parse.
     */
    protected FFBase() {
        // Create class document
        doc = newDocument();

        VERBOSE = (System.getProperty(FF_VERBOSE_PROP, "FALSE").equalsIgnoreCase("TRUE"));
        DEBUG = (VERBOSE || System.getProperty(FF_DEBUG_PROP, "FALSE").equalsIgnoreCase("TRUE"));
    }

    protected FFBase(Element element) {
        this(element, false);
    }

    /**
     * With copy false, the caller's element and its document are shared, so edits are visible to
     * both. With copy true, the element is an independent deep copy in a new document.
     */
    protected FFBase(Element element, boolean copy) {
        this();

        if (copy) {
            // Import a deep copy of the element into the class document
            inst = (Element)doc.importNode(element, true);

            doc.appendChild(inst);
        } else {
            // Store element without importing
            inst = element;
            // Get owner document of passed element
            doc = inst.getOwnerDocument();
        }
    }

    /**
     * Deep copy, so this object and base can change independently.
     */
    public FFBase(FFBase base) {
        this();
        inst = (Element)doc.importNode(base.getElement(), true);
        doc.appendChild(inst);
    }

    public FFBase(InputStream in) throws SAXException, IOException {
        this();

        // The parser reads the bytes, so the document's declared encoding is used.
        doc = XML2Document(in);
        inst = doc.getDocumentElement();
    }

    public FFBase(Reader reader) throws SAXException, IOException {
        this();

        doc = XML2Document(reader);
        inst = doc.getDocumentElement();
    }

    /**
     * Problems with the file are printed to stderr. doc is never null here after this(), so they
     * surface as the IOException below because inst stays null.
     */
    public FFBase(File file) throws SAXException, IOException {
        this();

        if (file == null) {
            System.err.println ("File is null!");
        } else if (!file.exists()) {
            System.err.println (file.getAbsolutePath() + " not found!");
        } else if (!file.isFile()) {
            System.err.println (file.getAbsolutePath() + " is not a file!");
        } else if (!file.canRead()) {
            System.err.println (file.getAbsolutePath() + " is not readable!");
        } else {
            InputStream in = new FileInputStream(file);
            try {
                doc = XML2Document(in);
            } finally {
                in.close();
            }
            inst = doc.getDocumentElement();
        }

        // Not a valid XML file if the (doc == null) or (inst == null)
        if ((doc == null) || (inst == null)) {
            throw new IOException ("Invalid XML file: "+file);
        }
    }

    public FFBase(URL url) throws SAXException, IOException {
        this();

        InputStream in = url.openStream();
        try {
            doc = XML2Document(in);
        } finally {
            in.close();
        }
        inst = doc.getDocumentElement();
    }

    //
    // Interface methods
    //

    protected Document XML2Document(Reader reader) throws SAXException, IOException {
        InputSource is = new InputSource(reader);
        // One parse at a time: the builder is shared by every FF object and isn't thread-safe
        synchronized (FFBase.class) {
            return docBuilder.parse(is);
        }
    }

    // From bytes, the parser decodes the document by its own declared encoding
    protected Document XML2Document(InputStream in) throws SAXException, IOException {
        synchronized (FFBase.class) {
            return docBuilder.parse(in);
        }
    }

    // Path to the direct FFAtt children named name, quoted with " when name holds a '
    protected static String attPath(String name) {
        char q = (name.indexOf('\'') < 0) ? '\'' : '"';
        return "FFAtt[@NAME=" + q + name + q + "]";
    }

    protected Element getElementByXPath(String xPath) {
        return DOM.getElementByXPath(inst, xPath);
    }

    protected Vector getElementsByXPath(String xPath) {
        return DOM.getElementsByXPath(inst, xPath);
    }

    protected Element getElementByTag(String tag) {
        return DOM.getElementByTag(inst, tag);
    }

    protected Vector getElementsByTag(String tag) {
        return DOM.getElementsByTag(inst, tag);
    }

    public String toXML() {
        return DOM.toXML(inst);
    }

    public String toText() {
        return DOM.toText(inst);
    }

    public Element getElement() {
        return inst;
    }

    public String toXSL(String xslFileName) {
        return toXSL(xslFileName, null);
    }

    /**
     * Any error is printed and yields "", never null.
     */
    public String toXSL(String xslFileName, Hashtable objectIDs) {
        String output = null;
	    try {
            output = doXSLT(xslFileName, objectIDs);
        } catch (Exception e) {
            System.err.println("Error in XSL file: "+xslFileName);
            System.err.println(e.getMessage());
            output = "";
        }

	    return output;
    }

    protected String doXSLT(String xslFileName, Hashtable objectIDs)
    throws IOException, TransformerException, TransformerConfigurationException {
        String output = "";
        // A rule file that cannot be loaded yields "" rather than an error.
        String xsl = XSLTransform.loadXSLCode(xslFileName);

        if (xsl != null) {
            XSLTransform xslTransform = new XSLTransform();
            xslTransform.setXSLInput(xsl);
            xslTransform.setXMLInput(toXML());
            // Set the XSL parameters
	    xslTransform.setXSLParams(objectIDs);
            // Perform the XSL transformation
            output = xslTransform.doXSLT();
        }

        return output;
    }

    /**
     * Writes only when the file already exists, is writable and is a regular file. Otherwise
     * nothing happens. The text is written in UTF-8, the encoding its declaration names.
     */
    public void save(File f) throws IOException {
        // Open the file
        if (f.exists() && f.canWrite() && f.isFile()) {
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(toText().getBytes("UTF-8"));
                fos.flush();
            } finally {
                fos.close();
            }
        }
    }

    /**
     * The name is stored mixed-cased, so lookups must go through toMixedCase too. A null value
     * becomes an empty text node. Duplicate names are allowed.
     */
    public void addMeta(String name, String value) {
        Element meta = doc.createElement(MetaTAG);

        // Set name and value
        meta.setAttribute("NAME", Tools.toMixedCase(name));
        if (value == null) {
            value = "";
        }
        meta.appendChild(doc.createTextNode(value));

        // Append to current elemnt
        inst.appendChild(meta);
    }

    /**
     * Leaves exactly one meta with this name.
     */
    public void setMeta(String name, String value) {
        // Clear existing meta info with same name
        clearMeta(name);
        // Add meta with new value
        addMeta(name, value);
    }

    /**
     * Keys are the stored NAME values. A later meta with the same name overwrites an earlier one.
     */
    public Hashtable getMetaHash() {
        Hashtable metaHash = new Hashtable();

        Node node = null;
        Element meta = null;
        NodeList nodeList = inst.getChildNodes();

        // Get a list of meta elements
        for (int i = 0; i < nodeList.getLength(); i++) {
            node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                meta = (Element)node;
                if (meta.getTagName().equals(MetaTAG)) {
                    metaHash.put(meta.getAttribute("NAME"), meta.hasChildNodes() ? meta.getFirstChild().getNodeValue() : "");
                }
            }
        }

        return metaHash;
    }

    /**
     * Returns every value for the name in document order, or an empty Vector.
     */
    public Vector getMetaValues(String name) {
        Vector metas = new Vector();

        // Properly case the key name
        name = Tools.toMixedCase(name);

        Node node = null;
        Element meta = null;
        NodeList nodeList = inst.getChildNodes();

        // Get a list of meta elements
        for (int i = 0; i < nodeList.getLength(); i++) {
            node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                meta = (Element)node;
                if (meta.getTagName().equals(MetaTAG)) {
                    if (name.equals(meta.getAttribute("NAME"))) {
                        metas.addElement(meta.hasChildNodes() ? ((Text)meta.getFirstChild()).getData() : "");
                    }
                }
            }
        }

        return metas;
    }

    /**
     * Returns the first matching value, or null when none matches.
     */
    public String getMetaValue(String name) {
        // Make sure that we match name's case
        name = Tools.toMixedCase(name);

        Node node = null;
        Element meta = null;
        NodeList nodeList = inst.getChildNodes();

        // Get a list of meta elements
        for (int i = 0; i < nodeList.getLength(); i++) {
            node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                meta = (Element)node;
                if (meta.getTagName().equals(MetaTAG)) {
                    if (name.equals(meta.getAttribute("NAME"))) {
                        return meta.hasChildNodes() ? ((Text)meta.getFirstChild()).getData() : "";
                    }
                }
            }
        }

        return null;
    }

    public boolean hasMeta(String name) {
        // Make sure that we match name's case
        name = Tools.toMixedCase(name);

        Node node = null;
        Element meta = null;
        NodeList nodeList = inst.getChildNodes();

        // Get a list of meta elements
        for (int i = 0; i < nodeList.getLength(); i++) {
            node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                meta = (Element)node;
                if (meta.getTagName().equals(MetaTAG)) {
                    if (name.equals(meta.getAttribute("NAME"))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void clearMeta(String name) {
        // Make sure that we match name's case
        name = Tools.toMixedCase(name);

        Node node = null;
        Element meta = null;
        NodeList nodeList = inst.getChildNodes();

        // Walk backwards, the node list shrinks as metas are removed
        for (int i = nodeList.getLength() - 1; i >= 0; i--) {
            node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                meta = (Element)node;
                if (meta.getTagName().equals(MetaTAG)) {
                    if (name.equals(meta.getAttribute("NAME"))) {
                        // Delete this meta element
                        inst.removeChild(meta);
                    }
                }
            }
        }
    }

    /**
     * Removes only direct FFMeta children. Other children stay.
     */
    public void clearAllMetas() {

        Node node = null;
        Element meta = null;
        NodeList nodeList = inst.getChildNodes();

        // Walk backwards, the node list shrinks as metas are removed
        for (int i = nodeList.getLength() - 1; i >= 0; i--) {
            node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                meta = (Element)node;
                if (meta.getTagName().equals(MetaTAG)) {
                    inst.removeChild(meta);
                }
            }
        }
    }

}

/*
 * Holds a parsed schema map and uses XSLT to translate federation traffic between global and local
 * form. On parsing, each FBO element gets COMPOSITE and MAP attributes, and single-application
 * objects that need no renaming are recorded in a static name-to-application table. toLocals
 * splits one global request into per-application requests using a stylesheet generated from this
 * map. toGlobal turns a local response back into global form, and toComposite merges several such
 * responses with a fan-in stylesheet and an optional filter. The stylesheets are built lazily and
 * cached in fields, and the fan-in stylesheet is loaded only as a side effect of the first
 * toGlobal call, which toComposite makes for its inputs before merging.
 */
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

/** SchemaMap represents the entire schema map that defines all of the objects and connections
    between them and also between the local Applications Adapter to local application.
 */
public class SchemaMap extends FFBase {
    /**
     * Generated stylesheets are cached per instance; the empty string means not built yet, and a
     * failed build leaves it empty so the next call tries again.
     */
    private String xsl2Locals   = "";
    private String xsl2Global   = "";
    /**
     * The fan-in stylesheet is filled only by get2GlobalCode and has no getter of its own.
     */
    private String xsl2FanIn    = "";

    /**
     * Static, so every SchemaMap in the JVM shares it; a later map overwrites an entry with the
     * same object name.
     */
    private static Hashtable appMap = new Hashtable();  // name-APP mapping

    /**
     * Skips setMapFlags, so this constructor adds no flags or appMap entries.
     */
    public SchemaMap() {
        super();
    }

    /**
     * Each parsing constructor lets FFBase parse the document first, since setMapFlags reads
     * super.doc.
     */
    public SchemaMap(File xmlDoc) throws SAXException, IOException {
        super(xmlDoc);
        setMapFlags();
    }
    public SchemaMap(URL xmlURL) throws SAXException, IOException {
        super(xmlURL);
        setMapFlags();
    }
    public SchemaMap(InputStream xmlStream) throws SAXException, IOException {
        super(xmlStream);
        setMapFlags();
    }
    public SchemaMap(Reader xmlReader) throws SAXException, IOException {
        super(xmlReader);
        setMapFlags();
    }

    /** Determine the COMPOSITE and MAP flags
     */
    private void setMapFlags() {
        // Only FBO elements directly under the SCHEMA_MAP root are flagged.
        Vector fbos = DOM.getElementsByXPath(super.doc.getDocumentElement(),
                                            "/SCHEMA_MAP/FBO");
        for (int i = 0; i < fbos.size(); i++) {
            Element fbo = (Element) fbos.elementAt(i);

            // Every MA under the FBO, including those nested inside its FB fields.
            Vector mas = DOM.getElementsByXPath(fbo, ".//MA");

            // Does this Object reside in multiple Applications (composite)
            Hashtable hApps = new Hashtable();
            String objName = fbo.getAttribute("NAME");
            String appName = fbo.getAttribute("APP");
            // hApps is keyed by APP, so repeats collapse and its size counts distinct
            // applications; an FBO with no MA counts as zero and is treated as single-application.
            // After the loop appName holds the APP of the last MA, or the FBO's own APP when there
            // is none, and that value goes into appMap.
            for (int j = 0; j < mas.size(); j++) {
                Element ma = (Element) mas.elementAt(j);
                appName = ma.getAttribute("APP");
                hApps.put(appName, ma);
            }
            // Example: MAs with APP values PDM, PDM and ERP give two keys, so the object is
            // composite and always has MAP=T.
            if (hApps.size() <= 1) {
                // object uses a single application
                fbo.setAttribute("COMPOSITE", "F");

                // do the MA name = the FBO name?
                boolean isSame = true;
                // First check: every MA's NAME must equal the FBO NAME; the first mismatch sets
                // MAP=T and skips the object, so it gets no appMap entry.
                for (int j = 0; j < mas.size(); j++) {
                    Element ma = (Element) mas.elementAt(j);
                    if (isSame == true) {
                        isSame = (objName.equals(ma.getAttribute("NAME")));
                        if (isSame == false) {
                            fbo.setAttribute("MAP", "T");
                            break;
                        }
                    }
                }
                if (isSame == false) {
                    continue;
                }

                // do the MAs all map to FBA/FBKs with the same name?
                NodeList fbKids = fbo.getChildNodes();
                // Second check: for each child element whose tag starts with FB, every MA below it
                // must have an ATT equal to that field's NAME.
                for (int j = 0; j < fbKids.getLength(); j++) {
                    Node kid = fbKids.item(j);
                    if (isSame == false) {
                        break;  // no more processing possible
                    }
                    if (kid.getNodeType() != Node.ELEMENT_NODE) {
                        continue; // not a tag (e.g., whitespace)
                    }
                    Element fbKid = (Element) kid;
                    if (fbKid.getTagName().startsWith("FB") == false) {
                        continue;   // not a field
                    }
                    Vector maKids = DOM.getElementsByXPath(fbKid, ".//MA");
                    for (int k = 0; k < maKids.size(); k++) {
                        Element maKid = (Element) maKids.elementAt(k);
                        isSame = maKid.getAttribute("ATT").equals(fbKid.getAttribute("NAME"));
                        if (isSame == false) {
                            fbo.setAttribute("MAP", "T");
                            break;
                        }
                    }
                }
                if (isSame == false) {
                    continue;
                }
                // Reached only when both checks pass. Example: FBO Part, with every MA having
                // NAME=Part and APP=PDM and an FBA Qty whose MA has ATT=Qty, ends with
                // COMPOSITE=F, MAP=F and appMap Part to PDM; an ATT of Quantity would give MAP=T
                // and no entry.
                fbo.setAttribute("MAP", "F");
                appMap.put(objName, appName);
            } else {
                // object uses multiple applications
                fbo.setAttribute("COMPOSITE", "T");
                fbo.setAttribute("MAP", "T");
            }
        }
    }

    /** Get the local application name for the Global Object name
     */
    public String getLocalApp(String objName) {
        // Returns null for a null name or a name without an appMap entry, which covers composite
        // and mapped objects unless another map registered that name.
        String appName = null;
        if (objName != null) {
            appName  = (String) appMap.get(objName);
        }
        return appName;
    }

    /** Get a Composite Group of FFObjects that represents the entire schema in Global terms.
        @param objName Get all objects of this name.
        If null or empty, then return the entire schema.
     */
    public FFGroup getObjects(String objName) {
        // The group is returned even when nothing matches; its status code becomes 0 only once at
        // least one object is added.
        FFGroup group = new FFGroup(FFGroup.Type_Object, "Replica");

        Vector fbos = getElementsByTag("FBO");
        for (int i = 0; i < fbos.size(); i++) {
            Element fbo = (Element) fbos.elementAt(i);
            String fboName = fbo.getAttribute("NAME");
            if (objName == null || objName.length() == 0 ||
                            objName.equals(fboName)) {
                // Only direct FBK and FBA children become attributes, each with a null value and
                // the TYPE attribute as its type; MA mappings are not carried over.
                FFObject ffObj = new FFObject(fboName);
                NodeList fbKids = fbo.getChildNodes();
                for (int j = 0; j < fbKids.getLength(); j++) {
                    Node kid = fbKids.item(j);
                    if (kid.getNodeType() == Node.ELEMENT_NODE) {
                        Element fb = (Element) kid;
                        if (fb.getTagName().equals("FBK") ||
                            fb.getTagName().equals("FBA")) {
                            String attName = fb.getAttribute("NAME");
                            String attType = fb.getAttribute("TYPE");
                            FFAtt ffAtt = new FFAtt(attName, null, attType);
                            ffObj.addAtt(ffAtt);
                        }
                    }
                }
                group.addObject(ffObj);
                group.setStatusCode(0);
            }
        }
        return group;
    }

    /** Convert a Global Request to a Vector of FFRequests for the matching Local Applications.
     */
    public Vector toLocals(FFRequest global) {
        Vector locals = new Vector();
        if (super.DEBUG) {
            System.out.println(">>> Global Request <<<");
            System.out.println(global.toText());
            System.out.println("==========");
        }
        String rAction = global.getAction();
        String rTarget = global.getTarget();
        new FFRequest(rAction, rTarget);

        try {
            // The request is transformed with the stylesheet generated from this map; any failure
            // here or while parsing a piece is printed, and the requests split off so far are
            // still returned.
            String text = XSLTransform.doXSLT(global.getElement(), new StringReader(get2LocalCode()));
            String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            String tagStart = "<FFRequest ";
            String tagEnd = "</FFRequest>";
            int tx = text.indexOf(tagStart);
            int counter = 1;
            // When something precedes the first request in the output, such as an XML declaration,
            // that prefix becomes the header placed in front of every piece; otherwise the default
            // declaration is used.
            if (tx > 0) {
                header = text.substring(0, tx);
            }
            // Split the transform output into one request per <FFRequest> element
            while (tx >= 0) {
                // The loop always works on the first request in the remaining text, because text
                // is cut just after each piece.
                int txe = text.indexOf(tagEnd);
                // A request with no content is one self-closing tag, which ends at its "/>"
                int gt = text.indexOf('>', tx);
                if (gt > 0 && text.charAt(gt - 1) == '/') {
                    // Setting txe this way makes txe+tagEnd.length() equal gt+1. Example: for
                    // <FFRequest A="x"/> starting at 0, gt is 17, txe becomes 6, and the piece
                    // runs from 0 to 18, which is the whole tag.
                    txe = gt + 1 - tagEnd.length();
                }
                if (txe > 0) {
                    String pkg   = header + text.substring(tx, txe+tagEnd.length());
                    text        = text.substring(txe+tagEnd.length());
                    // Each piece is the header plus one complete FFRequest element, parsed as a
                    // separate request.
                    FFRequest req = new FFRequest(new StringReader(pkg));
                    if (super.DEBUG) {
                        System.out.println(">>> Local Request #" +
                                                counter++ + " <<<");
                        System.out.println(req.toText());
                        System.out.println("==========");
                    }

                    locals.addElement(req);
                } else {
                    // No closing tag left, nothing more to split off
                    break;
                }
                tx = text.indexOf(tagStart);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locals;
    }

    /** Convert a Local Response to a Global Response
     */
    public FFResponse toGlobal(FFResponse local) {
        if (super.DEBUG) {
            System.out.println(">>> Local Response <<<");
            System.out.println(local.toText());
            System.out.println("==========");
        }
        FFResponse global = new FFResponse();
        // Fallback result: a global response with an OBJ group named after the local group,
        // returned when the transform or the parse throws.
        FFGroup grp = new FFGroup("OBJ", local.getGroup().getName());
        global.setGroup(grp);
        try {
            // get2GlobalCode also loads the fan-in stylesheet that toComposite uses.
            String text = XSLTransform.doXSLT(local.getElement(), new StringReader(get2GlobalCode()));
            global = new FFResponse(new StringReader(text));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (super.DEBUG) {
            System.out.println(">>> Global Response <<<");
            System.out.println(global.toText());
            System.out.println("==========");
        }
        return global;
    }

    /** Merge a set of Local Responses into a single Composite Response.
        @param arr The array of individual Global-formatted Responses
        @param filter The FFCond to be applied on the Composite; null for no filter
     */
    public FFResponse toComposite(Vector arr, FFCond filter) {
        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        String tagStart = "<FFResponse>";
        String tagEnd = "</FFResponse>";
        // The group elements are appended inside one FFResponse wrapper, which makes a single
        // document for the fan-in transform.
        StringBuffer xmlgroups = new StringBuffer(header);
        FFResponse resp = new FFResponse();
        resp.setGroup(new FFGroup("STAT"));
        xmlgroups.append(tagStart);
        for (int i = 0; i < arr.size(); i++) {
            // Each input is converted here first, which also makes sure xsl2FanIn is loaded before
            // the merge below.
            resp = toGlobal((FFResponse) arr.elementAt(i));
            String grp = resp.getGroup().toXML();
            // The XML declaration in front of each group's element is dropped, so only the header
            // above leads the combined document.
            grp = grp.substring(grp.indexOf("<FFGroup"));
            xmlgroups.append(grp);
        }
        xmlgroups.append(tagEnd);
        if (super.VERBOSE) {
            System.out.println("\nxmlgroups:\n" + xmlgroups.toString());
        }
        // Even if theres only 1, toGlobal() has already done the global transform.
        if (arr.size() > 1) {
            // With two or more inputs, the fan-in stylesheet merges the groups into one response;
            // the filter is applied only on this path.
            try {
                String text = XSLTransform.doXSLT(xmlgroups.toString(), new StringReader(xsl2FanIn));
                resp = new FFResponse(new StringReader(text));
                if (filter != null) {
                    FFGroup grp = resp.getGroup();
                    int total = grp.getSize();
                    // filter returns false when the condition cannot be applied; SIZE is still set
                    // from whatever size the group has afterwards.
                    boolean ok = grp.filter(filter);
                    int filtered = grp.getSize();

                    // report response @SIZE=x
                    if (ok == false) {  // Filter Compilation failed
                        System.err.println("Error in Group filter: " +
                                            filter.toSQL());
                    } else if (super.DEBUG) {
                        System.out.println("filter: " + filter.toSQL());
                    }
                    if (super.DEBUG) {
                        System.out.println("Returning " + filtered +
                                                " of " + total + " objects.");
                    }
                    // Example: 5 objects before the filter and 3 after give SIZE=3.
                    grp.setMeta("SIZE", "" + filtered);
                    resp.setGroup(grp);
                }
                if (super.DEBUG) {
                    System.out.println(">>> Composite Response <<<");
                    System.out.println(resp.toText());
                    System.out.println("==========");
                }
            } catch (Exception e) {
                // On failure resp still holds the last single global response, or the merged one
                // if the error came after parsing.
                System.err.println("toComposite():\n" + e.toString());
            }
        } else {
            // With one input, resp is that input's global response; with none, it is the STAT
            // response made at the start. In both cases SIZE is its current size and no filter is
            // applied.
            FFGroup grp = resp.getGroup();
            int sz = grp.getSize();
            grp.setMeta("SIZE", "" + sz);
        }

        return resp;
    }

    /** Get the Global-to-Locals XSL transform code
     */
    private String get2LocalCode() {
        // Built once per instance: the generic FanOut2Locals stylesheet is run over this map's own
        // element to produce a stylesheet specific to this map.
        if (xsl2Locals == "") {
            synchronized (xsl2Locals) {
                try {
                    String xsl = XSLTransform.loadXSLCode("xslt/FanOut2Locals.xsl");
                    xsl2Locals = XSLTransform.doXSLT(getElement(), new StringReader(xsl));
                    if (super.VERBOSE) {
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

    /** Get the Local-to-Global XSL transform code
     */
    private String get2GlobalCode() {
        if (xsl2Global == "") {
            synchronized (xsl2Global) {
                try {
                    // Schema2Global is likewise run over this map to produce the stylesheet, while
                    // FanIn2Global is stored exactly as loaded.
                    String xsl = XSLTransform.loadXSLCode("xslt/Schema2Global.xsl");
                    xsl2FanIn = XSLTransform.loadXSLCode("xslt/FanIn2Global.xsl");
                    xsl2Global = XSLTransform.doXSLT(getElement(), new StringReader(xsl));
                    if (super.VERBOSE) {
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

    /**
     * Command-line check: parses the map and prints it, converts a request file to local requests,
     * and converts a response file to global form only when a request file is also given. DEBUG
     * and VERBOSE are turned on so each step prints.
     */
    public static void main(String[] args) {
        String USAGE = 
"Usage: java com.lanvebex.enovfederationserver.SchemaMap  /dir/map/filename.xml  [ globalRequest.xml ]  [ localResponse.xml ]";

        if (args.length < 1) {
            System.err.println(USAGE);
            return;
        }
        try {
            // Import the XML
            SchemaMap map = new SchemaMap(new File(args[0]));
            map.DEBUG = true;
            map.VERBOSE = true;

            // Print the Map
            System.out.println("Schema Map In Memory:");
            System.out.println(map.toText());
            System.out.println("");

            // Convert a Request
            if (args.length >= 2) {
                File xml = new File(args[1]);
                FFRequest frq = new FFRequest(xml);
                map.toLocals(frq);


                // Convert a Response
                if (args.length > 2) {
                    xml = new File(args[2]);
                    FFResponse frp = new FFResponse(xml);
                    map.toGlobal(frp);
                }
            }

        } catch (Exception e) {
            System.err.println("Unexpected error in SchemaMap.main(): " +
                                                        e.getMessage());
            e.printStackTrace(System.err);
        }
    }
}

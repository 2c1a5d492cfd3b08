/*
 * Builds and reads a request as an XML DOM tree: a root FFRequest element whose ACTION, TARGET,
 * TYPE and VERSION attributes describe the call, an INPUT child that holds AUTH (user, password,
 * token and user-context FFParams) next to FFParam, FFAtt and FFGroup children, an OUTPUT child
 * carrying NAME, CLASS and the requested FFAtts, and FFCond children directly under the root.
 * Objects handed in are deep-imported into this request's own document, and the wrappers returned
 * point at those imported copies, not at the arguments. Most accessors create a missing INPUT,
 * OUTPUT or AUTH on demand, so even a read can add elements. The finished tree can be turned into
 * SQL or LDAP text through XSL stylesheets, and main runs a sample build or a serialization timing
 * loop.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;
import com.lanvebex.enovfederationserver.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.util.XMLChar;
import org.apache.xerces.utils.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Relies on the doc and inst fields from FFBase: doc is the owning Document and inst the root
 * element that every method here reads and edits.
 */
public class FFRequest extends FFBase
{
    // static
    protected static final String TAG = "FFRequest";
    /**
     * MAJOR and MINOR make up the VERSION string that every constructor writes onto inst.
     */
    private static final int MAJOR = 1;
    private static final int MINOR = 0;

    // constructors
    public FFRequest(String action, String target)
    // ------------------------------------------------------------------------
    {
        // TYPE defaults to "APP" by delegating to the three-argument constructor.
        this(action, target, "APP");
    }

    /**
     * Produces <FFRequest ACTION TARGET TYPE VERSION><INPUT><AUTH/></INPUT><OUTPUT
     * CLASS=target/></FFRequest>; setAction, setTarget and setType write onto inst, so they can
     * only run after inst exists.
     */
    public FFRequest(String action, String target, String type)
    // ------------------------------------------------------------------------
    {
        // DCreated here, and added to doc here so we can create elements
        // using this object's doc reference (so the elements will belong to
        // this object's doc)
        inst = doc.createElement(TAG);
        doc.appendChild(inst);
        setAction(action);
        setTarget(target);
        setType(type);

        // Create the (empty) INPUT element immediately since it is
        // required for all requests.
        Node input = doc.createElement("INPUT");

        // Create the (empty) AUTH element.
        // =========================================================
        Node auth = doc.createElement("AUTH");
        // AUTH goes into INPUT here, so requests built by this constructor never need the
        // createAuth fallback used by the user and password methods.
        input.appendChild(auth);

        // INPUT is appended before setOutputClass creates OUTPUT, so INPUT is the first child of
        // inst.
        inst.appendChild(input);

        // Creates the OUTPUT element and sets its class to the target.
        // ===========================================================
        setOutputClass(target);

        // Version attribute of the request format.
        inst.setAttribute("VERSION", getRev());
    }

    /**
     * Wraps an existing element through FFBase, then sets VERSION on inst; DOM setAttribute
     * replaces any VERSION the element already carried.
     */
    protected FFRequest(Element elem)
    // ------------------------------------------------------------------------
    {
        super(elem);
        inst.setAttribute("VERSION", getRev());
    }

    /**
     * add_to_document is passed to FFBase unchanged; VERSION is then stamped as in the other
     * constructors.
     */
    protected FFRequest(Element elem, boolean add_to_document)
    // ------------------------------------------------------------------------
    {
        super(elem, add_to_document);
        inst.setAttribute("VERSION", getRev());
    }

    /**
     * Copy constructor; after FFBase copies the other request, VERSION is rewritten with this
     * class's revision.
     */
    public FFRequest(FFRequest req)
    // ------------------------------------------------------------------------
    {
        super(req);
        inst.setAttribute("VERSION", getRev());
    }

    /**
     * Parses a stream through FFBase; SAXException signals malformed XML and IOException a read
     * failure, and a parsed VERSION is overwritten, so getRev's value is what the request reports.
     */
    public FFRequest(InputStream is) throws SAXException, IOException
    // ------------------------------------------------------------------------
    {
        super(is);
        inst.setAttribute("VERSION", getRev());
    }

    public FFRequest(Reader reader) throws SAXException, IOException
    // ------------------------------------------------------------------------
    {
        super(reader);
        inst.setAttribute("VERSION", getRev());
    }

    /**
     * Same parse-then-stamp sequence as the stream constructor, reading from a file.
     */
    public FFRequest(File file) throws SAXException, IOException
    // ------------------------------------------------------------------------
    {
        super(file);
        inst.setAttribute("VERSION", getRev());
    }

    /**
     * Same parse-then-stamp sequence, reading from a URL.
     */
    public FFRequest(URL url) throws SAXException, IOException
    // ------------------------------------------------------------------------
    {
        super(url);
        inst.setAttribute("VERSION", getRev());
    }

    public static int getMajorRev()
    {
        return MAJOR;
    }

    public static int getMinorRev()
    {
        return MINOR;
    }

    /**
     * String concatenation joins MAJOR, a dot and MINOR, giving "1.0"; raising MINOR to 2 would
     * give "1.2".
     */
    public static String getRev()
    {
        return MAJOR + "." + MINOR;
    }

    // set the input group
    public FFGroup setInputGroup(FFGroup group)
    // ------------------------------------------------------------------------
    {
        // INPUT is fetched or created so the group always ends up under INPUT, even on a parsed
        // request that had none.
        Node input = getElementByTag("INPUT");
        if (input == null)
        {
            input = createInput();
        }

        // Attach.
        Element elem = group.getElement();
        // importNode with deep=true copies the group into this document, so later edits to the
        // caller's FFGroup do not reach the request; edit through the returned wrapper. A previous
        // group is not removed, so call clearInputGroup first to replace one.
        elem = (Element)doc.importNode(elem, true);
        input.appendChild(elem);

        return new FFGroup(elem);
    }

    /**
     * The element must be a child of this request's INPUT, such as the one returned by
     * setInputGroup or getInputGroup; the caller's original was imported as a copy, and DOM
     * removeChild throws DOMException when given a node that is not a child.
     */
    public void removeInputGroup(FFGroup group)
    // ------------------------------------------------------------------------
    {
        Node input = getElementByTag("INPUT");
        if (input == null)
        {
            // With no INPUT there is nothing to remove, so an empty INPUT is created and the call
            // ends.
            input = createInput();
        }
        else
        {
            input.removeChild(group.getElement());
        }
    }

    public FFGroup getInputGroup()
    // ------------------------------------------------------------------------
    {
        Element input = getElementByTag("INPUT");
        Element group;
        if (input == null)
        {
            input = createInput();
            // A request without INPUT gets an empty one and reports no group.
            return null;
        }
        else
        {
            // Only the element that DOM.getElementByTag finds inside INPUT is wrapped, and null
            // comes back when it finds none.
            group = DOM.getElementByTag(input, "FFGroup");
            if (group == null)
            {
                return null;
            }
            return new FFGroup(group);
        }
    }

    public void clearInputGroup()
    // ------------------------------------------------------------------------
    {
        Element input = getElementByTag("INPUT");
        Element group;
        if (input == null)
        {
            input = createInput();
            return;
        }
        else
        {
            // Removes only the group that DOM.getElementByTag finds; FFParam, FFAtt and AUTH
            // children of INPUT stay.
            group = DOM.getElementByTag(input, "FFGroup");
            if (group != null)
            {
                input.removeChild(group);
            }
        }

    }

    public void setOutputName(String name)
    // ------------------------------------------------------------------------
    {
        Element output = getElementByTag("OUTPUT");
        if (output == null)
        {
            output = createOutput();
        }
        // OUTPUT is created on demand, so setting NAME works on a parsed request that lacked
        // OUTPUT.
        output.setAttribute("NAME", name);
    }

    public String getOutputName()
    // ------------------------------------------------------------------------
    {
        Element output = getElementByTag("OUTPUT");
        if (output != null)
        {
            // DOM getAttribute yields "" when NAME is absent, so callers get "" both with no
            // OUTPUT and with no NAME.
            return output.getAttribute("NAME");
        }
        else
        {
            // Unlike the setter, the getter never creates OUTPUT.
            return "";
        }
    }

    public void setOutputClass(String cls)
    // ------------------------------------------------------------------------
    {
        Element output = getElementByTag("OUTPUT");
        if (output == null)
        {
            output = createOutput();
        }
        // The constructor calls this with the target, so CLASS starts out equal to TARGET.
        output.setAttribute("CLASS", cls);
    }

    public String getOutputClass()
    // ------------------------------------------------------------------------
    {
        Element output = getElementByTag("OUTPUT");
        if (output != null)
        {
            // Returns "" when CLASS is absent, matching the missing-OUTPUT case below.
            return output.getAttribute("CLASS");
        }
        else
        {
            return "";
        }
    }

    // Add an input parameter.
    public FFParam addInputParam(FFParam param)
    // ------------------------------------------------------------------------
    {
        // Parameters with the same name are not merged or rejected; both stay, and getInputParam
        // returns whichever comes first.
        Node input = getElementByTag("INPUT");
        if (input == null)
        {
            input = createInput();
        }

        // Attach.
        Element elem = param.getElement();
        // The returned FFParam wraps the imported copy, not the argument.
        elem = (Element)doc.importNode(elem, true);
        input.appendChild(elem);

        return new FFParam(elem);
    }

    // Set input parameters, replacing any existing.
    public FFParam setInputParam(FFParam param)
    // ------------------------------------------------------------------------
    {
        // Only FFParam children are cleared, so input atts, groups and AUTH survive a
        // setInputParam.
        clearInputParams();
        return addInputParam(param);
    }

    public void clearInputParams()
    // ------------------------------------------------------------------------
    {
        Element elem;
        Element input = getElementByTag("INPUT");
        if (input == null)
        {
            input = createInput();
            return;
        }
        else
        {
            // Remove just the FFParams, not everything.
            Vector v = DOM.getElementsByTag(input, "FFParam");
            for (int i = 0; i < v.size(); i++)
            {
                elem = (Element)v.elementAt(i);
                input.removeChild(elem);
            }
        }
    }

    public void removeInputParam(FFParam param)
    // ------------------------------------------------------------------------
    {
        Node input = getElementByTag("INPUT");
        if (input == null)
        {
            input = createInput();
            return;
        }
        else
        {
            // As with groups, the element must be the one inside this INPUT, for example from
            // getInputParams, or removeChild throws DOMException.
            input.removeChild(param.getElement());
        }
    }

    public Vector getInputParams()
    // ------------------------------------------------------------------------
    {
        Vector ret = new Vector();
        Element elem;

        Node input = getElementByTag("INPUT");
        if (input == null)
        {
            input = createInput();
            return ret;
        }
        else
        {
            // getChildNodes covers direct children only, so FFParams nested under AUTH (user
            // contexts) are not returned.
            NodeList params = input.getChildNodes();
            for (int i = 0; i < params.getLength(); i++)
            {
                Node n = params.item(i);

                // element?
                int ntype = n.getNodeType();
                // Non-element nodes, such as whitespace text in a parsed file, are skipped before
                // the tag test.
                if (ntype != Node.ELEMENT_NODE)
                {
                    continue;
                }

                elem = (Element)n;
                String name = elem.getTagName();
                if (name.equals("FFParam"))
                {
                    // Wrappers point at the live elements, so changing a returned FFParam changes
                    // the request.
                    ret.addElement(new FFParam(elem));
                }
            }
        }

        return ret;
    }

    public FFParam getInputParam(String name)
    // ------------------------------------------------------------------------
    {
        Element elem;

        Node input = getElementByTag("INPUT");
        if (input == null)
        {
            // A missing INPUT is created and the lookup falls through to return null.
            input = createInput();
        }
        else
        {
            // The requested name goes through Tools.toMixedCase and is then compared exactly with
            // each NAME attribute, so stored names must already be in that form to match;
            // getInputAtt does not apply this step.
            name = Tools.toMixedCase(name);
            NodeList params = input.getChildNodes();
            for (int i = 0; i < params.getLength(); i++)
            {
                Node n = params.item(i);

                // element?
                int ntype = n.getNodeType();
                if (ntype != Node.ELEMENT_NODE)
                {
                    continue;
                }

                elem = (Element)n;
                String tagName = elem.getTagName();
                if (tagName.equals("FFParam") && name.equals(elem.getAttribute("NAME")))
                {
                    // First matching FFParam in document order wins.
                    return new FFParam(elem);
                }
            }
        }

        return null;
    }

    public String getInputParamValue(String paramName)
    // ------------------------------------------------------------------------
    {
        // With no default, a missing parameter yields null.
        return getInputParamValue(paramName, null);
    }

    public String getInputParamValue(String paramName, String defaultValue)
    // ------------------------------------------------------------------------
    {
        FFParam param = getInputParam(paramName);
        // The default is returned only when no FFParam matches; a matching param with an empty
        // value still returns that value.
        return (param == null) ? defaultValue : param.getValue();
    }

    // set requested input atts
    public FFAtt addInputAtt(FFAtt att)
    // ------------------------------------------------------------------------
    {
        FFAtt ret;
        Element ffatt;

        Element input = getElementByTag("INPUT");
        if (input == null)
        {
            input = createInput();
        }

        // Make sure the attribute isn't already a member.
        String path = attPath(att.getName());
        ffatt = DOM.getElementByXPath(input, path);
        if (ffatt == null)
        {
            // Brand new Att.
            ffatt = (Element)doc.importNode(att.getElement(), true);
            input.appendChild(ffatt);
            ret = new FFAtt(ffatt);
        }
        else
        {
            // Existing Att.
            // Maybe we should error?
            ret = new FFAtt(ffatt);
            // Add any new values.
            Vector values = att.getValues();
            // Only the values are merged. In main, PartNumber is added with 12345 and then 45678;
            // the second call finds the first element and appends 45678 to it, leaving one
            // PartNumber att with both values. Other settings on the second FFAtt are ignored.
            for (int i = 0; i < values.size(); i++)
            {
                ret.addValue((FFValue)values.elementAt(i));
            }
        }

        return ret;
    }

    // Similar to setInputParam: replace any existing input atts
    // with this one.
    public FFAtt setInputAtt(FFAtt att)
    // ------------------------------------------------------------------------
    {
        // Clearing first means INPUT keeps only this att; params, groups and AUTH are unaffected.
        clearInputAtts();
        return addInputAtt(att);
    }

    // clear previously set atts
    public void clearInputAtts()
    // ------------------------------------------------------------------------
    {
        Element elem;

        Element input = getElementByTag("INPUT");
        if (input == null)
        {
            input = createInput();
        }
        else
        {
            // Collected first, then removed one by one; only FFAtt children of INPUT are touched.
            Vector v = DOM.getElementsByTag(input, "FFAtt");
            for (int i = 0; i < v.size(); i++)
            {
                elem = (Element)v.elementAt(i);
                input.removeChild(elem);
            }
        }
    }

    public void removeInputAtt(FFAtt att)
    // ------------------------------------------------------------------------
    {
        Node input = getElementByTag("INPUT");

        if (input != null)
        {
            Element elem = att.getElement();
            // The element must be a child of this INPUT, or DOM removeChild throws.
            input.removeChild(elem);
        }
        else
        {
            // No INPUT means nothing to remove; an empty INPUT is created.
            input = createInput();
            return;
        }
    }

    public Vector getInputAtts()
    // ------------------------------------------------------------------------
    {
        Vector ret = new Vector();
        Element elem;

        Node input = getElementByTag("INPUT");
        if (input == null)
        {
            input = createInput();
            return ret;
        }
        else
        {
            // Direct FFAtt children only, in document order; non-element nodes are skipped below.
            NodeList atts = input.getChildNodes();
            for (int i = 0; i < atts.getLength(); i++)
            {
                Node n = atts.item(i);

                // element?
                int ntype = n.getNodeType();
                if (ntype != Node.ELEMENT_NODE)
                {
                    continue;
                }

                // Create an 'Att'.
                elem = (Element)n;
                String name = elem.getTagName();
                if (name.equals("FFAtt"))
                {
                    // Passes true to FFAtt, unlike getInputParams, which wraps its elements
                    // without that flag.
                    ret.addElement(new FFAtt(elem, true)); // copy att, as we do below
                }
            }
        }

        return ret;
    }

    // do we need this since input atts are vectors with class/name? Same w output
    public FFAtt getInputAtt(String name)
    // ------------------------------------------------------------------------
    {
        Element elem;
        Node input = getElementByTag("INPUT");

        if (input == null)
        {
            input = createInput();
            return null;
        }
        else
        {

            // The name is compared raw, without the Tools.toMixedCase step used by getInputParam
            // and getNamedCond.
            NodeList atts = input.getChildNodes();
            for (int i = 0; i < atts.getLength(); i++)
            {
                Node n = atts.item(i);

                // element?
                int ntype = n.getNodeType();
                if (ntype != Node.ELEMENT_NODE)
                {
                    continue;
                }

                elem = (Element)n;
                String tagName = elem.getTagName();
                if (tagName.equals("FFAtt") && elem.getAttribute("NAME").equals(name))
                {
                    // First match in document order is returned.
                    return new FFAtt(elem, true); // copy att, as we do above
                }
            }
        }

        return null;
    }

    // pre-set output atts accepts a single att and adds it to output
    public FFAtt addOutputAtt(FFAtt att)
    // ------------------------------------------------------------------------
    {
        FFAtt ret;
        Element ffatt;

        // Find the output
        Element output = DOM.getElementByTag(inst, "OUTPUT");
        if (output == null)
        {
            // Actually create the OUTPUT element and append to inst.
            output = createOutput();
        }

        // See if the attribute already exists.
        String path = attPath(att.getName());
        // Dedupe by name: the path from attPath finds any FFAtt under OUTPUT with the same name.
        ffatt = DOM.getElementByXPath(output, path);
        if (ffatt == null)
        {
            // New output atts are deep-imported, so the caller's FFAtt stays detached from the
            // request.
            ffatt = (Element)doc.importNode(att.getElement(), true);
            output.appendChild(ffatt);
            ret = new FFAtt(ffatt);
        }
        else
        {
            // Existing output attribute is returned unchanged.
            ret = new FFAtt(ffatt);
        }

        return ret;
    }

    // pre-set output atts accepts a single att and adds it to output
    public FFAtt setOutputAtt(FFAtt att)
    // ------------------------------------------------------------------------
    {
        // Clears every FFAtt under OUTPUT, then adds this one, so OUTPUT ends with exactly one
        // att.
        clearOutputAtts();
        return addOutputAtt(att);
    }

    // clear pre-set output atts
    public void clearOutputAtts()
    // ------------------------------------------------------------------------
    {
        Element elem;

        Element output = getElementByTag("OUTPUT");
        if (output == null)
        {
            output = createOutput();
        }
        else
        {
            // NAME and CLASS on OUTPUT are attributes, not children, so they survive the clear.
            Vector v = DOM.getElementsByTag(output, "FFAtt");
            for (int i = 0; i < v.size(); i++)
            {
                elem = (Element)v.elementAt(i);
                output.removeChild(elem);
            }
        }
    }

    public void removeOutputAtt(FFAtt att)
    // ------------------------------------------------------------------------
    {
        Node output = getElementByTag("OUTPUT");

        if (output != null)
        {
            // With no OUTPUT the call does nothing and creates nothing; otherwise the element must
            // be a child of OUTPUT or removeChild throws.
            output.removeChild(att.getElement());
        }
    }

    // get pre-set output atts 
    public Vector getOutputAtts()
    // ------------------------------------------------------------------------
    {
        // Uses the request's own TARGET, so unprefixed atts and atts prefixed with that target are
        // returned.
        return getOutputAtts(this.getTarget());
    }

    // get output atts of the target type given
    public Vector getOutputAtts(String target)
    // ------------------------------------------------------------------------
    {
        // Make this easy to change.
        final String WILDCARD = "*";
        // The default target is read once from TARGET and used for unprefixed atts below.
        final String defaultTarget = this.getTarget();

        if (target == null)
        {
            // Null means the request's own target, while "" has its own meaning below: only atts
            // without a target.
            target = defaultTarget;
        }

        Vector ret = new Vector();
        Element elem;

        Node output = getElementByTag("OUTPUT");
        if (output == null)
        {
            // With OUTPUT freshly created there are no children, so an empty Vector comes back.
            output = createOutput();
        }

        NodeList atts = output.getChildNodes();
        for (int i = 0; i < atts.getLength(); i++)
        {
            Node n = atts.item(i);

            // element?
            int ntype = n.getNodeType();
            if (ntype != Node.ELEMENT_NODE)
            {
                continue;
            }

            elem = (Element)n;
            String name = elem.getTagName();
            if (name.equals("FFAtt"))
            {

                // Maybe the target is prepended onto the attribute name?
                String fullPath = elem.getAttribute("NAME");
                String attBaseName = null;
                // The last dot splits target from name; if there is none, or it sits at position
                // 0, the last colon is tried instead. "Doc.Title" gives 3, "Doc:Title" gives 3
                // from the colon, and ".Title" falls back to the colon search and gives -1.
                int loc = fullPath.lastIndexOf('.');
                if (loc <= 0)
                {
                    loc = fullPath.lastIndexOf(':');
                }

                String attTarget = null;
                // loc of 0 counts as a prefix here, so ":Rev" yields target "" and base "Rev";
                // getOutputAtt uses loc > 0 and treats the same name as unprefixed.
                if (loc >= 0)
                {
                    // Get the target from the attribute name, if it exists.
                    attTarget = fullPath.substring(0, loc);
                }
                else
                {
                    //if target parameter is "" get atts that don't have a target, otherwise get them regardless
                    if (target.equals(""))
                    {
                        // An unprefixed att gets target "" when the caller asked for "", and the
                        // request's default target otherwise, so it matches exactly one of those
                        // two requests.
                        attTarget = "";
                    }
                    else
                    {
                        // No target; so use the default one.
                        attTarget = defaultTarget;
                    }
                }

                if (loc >= 0)
                {
                    // Discard the target from the name.
                    attBaseName = fullPath.substring(loc + 1);
                }
                else
                {
                    attBaseName = fullPath;
                }

                // If the wildcard, or a valid target, then get this
                // attribute. If the wildcard, no further action needed 
                // since there is nothing to test.
                if (target.equals(WILDCARD) || attTarget.equals(target))
                {
                    FFAtt att = new FFAtt(elem, true); // atts from the request are copies, as we do above
                    // With the wildcard, names keep their prefix ("Doc.Title"), since no single
                    // target was chosen to strip.
                    if (!target.equals(WILDCARD))
                    {
                        // The attribute may have a target prepended to 
                        // the name so we remove it (for extraction to
                        // be consistent)
                        att.setName(attBaseName);
                    }
                    // Returned in document order, one FFAtt per matching element.
                    ret.addElement(att);
                }

            }
        }

        return ret;
    }

    // do we need method above(addOutpuAtt) and this one? same with input atts?
    public FFAtt getOutputAtt(String name)
    // ------------------------------------------------------------------------
    {
        // A null target becomes the request's TARGET in the two-argument form.
        return getOutputAtt(null, name);
    }

    public FFAtt getOutputAtt(String target, String name)
    // ------------------------------------------------------------------------
    {
        final String WILDCARD = "*";

        String defaultTarget = this.getTarget();

        // Here both null and "" fall back to TARGET, unlike getOutputAtts, where "" selects only
        // unprefixed atts.
        if (target == null || target.equals(""))
        {
            target = defaultTarget;
        }

        if (name == null || name.equals(""))
        {
            // No name acts as a wildcard, so the first att matching the target is returned.
            name = WILDCARD;
        }

        Element elem;

        Node output = getElementByTag("OUTPUT");
        if (output == null)
        {
            output = createOutput();
        }

        NodeList atts = output.getChildNodes();
        for (int i = 0; i < atts.getLength(); i++)
        {
            Node n = atts.item(i);

            // element?
            int ntype = n.getNodeType();
            if (ntype != Node.ELEMENT_NODE)
            {
                continue;
            }

            elem = (Element)n;
            String tagName = elem.getTagName();
            if (tagName.equals("FFAtt"))
            {

                // Maybe the target is prepended onto the attribute name?
                String fullPath = elem.getAttribute("NAME");
                String attBaseName = null;
                int loc = fullPath.lastIndexOf('.');
                if (loc <= 0)
                {
                    loc = fullPath.lastIndexOf(':');
                }

                String attTarget = null;
                // Only loc > 0 counts as a prefix, so a name starting with ':' or '.' is kept
                // whole as the base name.
                if (loc > 0)
                {
                    // Get the target from the attribute name, if it exists.
                    attTarget = fullPath.substring(0, loc);
                }
                else
                {
                    //if target parameter is "" get atts that don't have a target, otherwise get them regardless
                    if (target.equals(""))
                    {
                        attTarget = "";
                    }
                    else
                    {
                        // No target; so use the default one.
                        attTarget = defaultTarget;
                    }
                }

                if (loc > 0)
                {
                    // Discard the target from the name.
                    attBaseName = fullPath.substring(loc + 1);
                }
                else
                {
                    attBaseName = fullPath;
                }

                // If the wildcard, or a valid target, then get this
                // attribute. If the wildcard, no further action needed 
                // since there is nothing to test.
                if ((target.equals(WILDCARD) || attTarget.equals(target))
                    && (name.equals(WILDCARD) || attBaseName.equals(name)))
                {
                    FFAtt att = new FFAtt(elem, true); // atts from the request are copies, as we do above
                    // For a named target the prefix is dropped from the returned copy's name, so
                    // callers see "Revision" either way.
                    if (!target.equals(WILDCARD))
                    {
                        // The attribute may have a target prepended to 
                        // the name so we remove it (for extraction to
                        // be consistent)
                        att.setName(attBaseName);
                    }
                    return att;
                }

            }
        }
        // Null when nothing matches; a missing OUTPUT has just been created empty, so it also ends
        // here.
        return null;
    }

    public void addCondToOutputAtts()
    // ------------------------------------------------------------------------
    {
        Vector outputAtts = getOutputAtts();
        // Condition atts are added only when output atts for the default target already exist; a
        // request with none is left with none.
        if (!outputAtts.isEmpty())
        {
            // Only the unnamed condition from getCondition is walked.
            addCondToOutputAtts(getCondition());
        }
    }

    // Recursively adds every attribute named in the condition tree as an output att.
    private void addCondToOutputAtts(FFCond cond)
    // ------------------------------------------------------------------------
    {
        if (cond == null)
        {
            // A null condition ends the recursion, both for a missing top-level condition and for
            // any null child.
            return;
        }

        Vector atts = cond.getAtts();
        Vector conds = cond.getConds();

        for (int i = 0; i < atts.size(); i++)
        {
            FFAtt att = (FFAtt)atts.elementAt(i);
            // A fresh FFAtt built from the name alone keeps condition values out of OUTPUT, and
            // addOutputAtt skips names already present, so repeated names add one output att.
            addOutputAtt(new FFAtt(att.getName()));
        }

        for (int i = 0; i < conds.size(); i++)
        {
            // Nested conditions are walked depth-first after this level's atts, so outer atts are
            // appended to OUTPUT before inner ones.
            addCondToOutputAtts((FFCond)conds.elementAt(i));
        }

    }

    // Request attributes.
    public String getAction()
    // ------------------------------------------------------------------------
    {
        // Normalized on read as well, so an ACTION from a parsed file comes back in
        // Tools.toMixedCase form even if stored otherwise.
        return Tools.toMixedCase(inst.getAttribute("ACTION"));
    }

    public String getApp()
    // ------------------------------------------------------------------------
    {
        // No constructor here sets APP, so this returns "" unless setApp ran or the parsed
        // document carried APP.
        return inst.getAttribute("APP");
    }

    public String getTarget()
    // ------------------------------------------------------------------------
    {
        return inst.getAttribute("TARGET");
    }

    public String getType()
    // ------------------------------------------------------------------------
    {
        return inst.getAttribute("TYPE");
    }

    public boolean hasAction(String a)
    // ------------------------------------------------------------------------
    {
        // Both sides go through Tools.toMixedCase before the exact comparison.
        return Tools.toMixedCase(a).equals(getAction());
    }

    public void setAction(String v)
    // ------------------------------------------------------------------------
    {
        // setAction stores the normalized form, so getAction returns it unchanged for requests
        // built here.
        inst.setAttribute("ACTION", Tools.toMixedCase(v));
    }

    public void setApp(String v)
    // ------------------------------------------------------------------------
    {
        inst.setAttribute("APP", v);
    }

    public void setTarget(String v)
    // ------------------------------------------------------------------------
    {
        inst.setAttribute("TARGET", v);
    }

    public void setType(String v)
    // ------------------------------------------------------------------------
    {
        inst.setAttribute("TYPE", v);
    }

    public FFCond setCondition(FFCond cond)
    //-------------------------------------------------------------------------
    {
        FFCond condition = null;

        // Create and append the condition only if the given name is unique per FFRequest
        if (this.getNamedCond(cond.getName()) == null)
        {
            // Attach.
            Element elem = cond.getElement();
            elem = (Element)doc.importNode(elem, true);
            // Appended directly under inst, where getNamedCond and deleteNamedCond look for it.
            inst.appendChild(elem);
            condition = new FFCond(elem);
        }
        else
        {
            System.err.println("FFCond[@NAME='" + cond.getName() + "'] already exists");
            // On a duplicate the argument itself comes back, unattached, so edits to it do not
            // reach the request; the warning goes to stderr only.
            condition = cond;
        }
        return condition;
    }

    public FFCond setNamedCond(FFCond cond, String name)
    //-------------------------------------------------------------------------
    {
        FFCond condition = null;

        // name can't be null
        if (name == null)
            return null;

        // overwrite if there is already a FFCond with the given name
        this.deleteNamedCond(name);

        // Attach.
        Element elem = cond.getElement();
        elem = (Element)doc.importNode(elem, true);
        condition = new FFCond(elem);
        inst.appendChild(elem);

        // The name is set on the imported copy after it joins inst; the caller's FFCond keeps its
        // old name.
        condition.setName(name);

        return condition;
    }

    public FFCond getCondition()
    //-------------------------------------------------------------------------
    {
        // The default condition is looked up with a null name.
        return getNamedCond(null);
    }

    // Get the condition whose name is given
    public FFCond getNamedCond(String name)
    //-------------------------------------------------------------------------
    {
        // Initialize vector with FFConds that are children of inst
        Vector ffconds = this.getElementsByTag("FFCond");

        FFCond ret = null;

        // The name is normalized and then compared exactly with NAME; the first FFCond in
        // getElementsByTag order wins.
        name = Tools.toMixedCase(name);
        for (int i = 0; i < ffconds.size(); i++)
        {
            Element elem = (Element)ffconds.elementAt(i);

            if (name.equals(elem.getAttribute("NAME")))
            {
                ret = new FFCond(elem);
                break;
            }
        }

        return ret;
    }

    // delete FFCond whose parent is inst
    public void deleteCondition()
    //-------------------------------------------------------------------------
    {
        deleteNamedCond(null);
    }

    // Delete named condition.  If no name specified, delete default condition.
    public void deleteNamedCond(String name)
    //-------------------------------------------------------------------------
    {
        FFBase cond = getNamedCond(name);

        if (cond != null)
        {
            // Conditions live directly under inst, so removeChild on inst removes the one
            // getNamedCond found.
            inst.removeChild(cond.getElement());
        }
    }

    public String toSQL()
    //-------------------------------------------------------------------------
    {
        // The whole request is transformed by the stylesheet at this path, and the result text is
        // returned.
        return toXSL("xslt/FFRequest2SQL.xsl");
    }

    public String toPreparedSQL()
    //-------------------------------------------------------------------------
    {
        Hashtable params = new Hashtable();
        // The same stylesheet receives StatementType=prepared as a parameter, so one stylesheet
        // serves both SQL forms.
        params.put("StatementType", "prepared");
        return toXSL("xslt/FFRequest2SQL.xsl", params);
    }

    // return true if any inputAtt elements have 'binary' (TYPE="BIN") setting
    public boolean hasBinaryInput()
    // ------------------------------------------------------------------------
    {
        FFAtt att;
        Vector inputAtts = getInputAtts();
        for (int i = 0; i < inputAtts.size(); i++)
        {
            att = (FFAtt)inputAtts.elementAt(i);
            // Case is ignored, so "bin" or "Bin" also count; the scan stops at the first binary
            // att.
            if (att.getType().equalsIgnoreCase("BIN"))
            {
                return true;
            }
        }
        return false;
    }

    public String toLDAP()
    //-------------------------------------------------------------------------
    {
        // Same XSL route as toSQL, with the LDAP stylesheet.
        return toXSL("xslt/FFRequest2LDAP.xsl");
    }

    // User context
    public void setUser(String name)
    // ------------------------------------------------------------------------
    {
        // Path is relative to inst; AUTH under INPUT is created when missing.
        Element elem = getElementByXPath("./INPUT/AUTH");
        if (elem == null)
        {
            elem = createAuth();
        }
        elem.setAttribute("USER", name);
    }

    public String getUser()
    // ------------------------------------------------------------------------
    {
        // AUTH is created even on this read, so calling getUser can add an element; a missing USER
        // yields "".
        Element elem = getElementByXPath("./INPUT/AUTH");
        if (elem == null)
        {
            elem = createAuth();
        }
        return elem.getAttribute("USER");
    }

    public void addUserContext(String name, String value)
    // ------------------------------------------------------------------------
    {
        Node auth = getElementByXPath("./INPUT/AUTH");
        if (auth == null)
        {
            auth = createAuth();
        }

        // Bit of a kludge to do this, but convenient.
        FFBase param = new FFParam(name, value);

        // Attach.
        Element elem = param.getElement();
        elem = (Element)doc.importNode(elem, true);
        // Repeated names are appended, not replaced; getUserContext(name) returns the first.
        auth.appendChild(elem);
    }

    public String getUserContext(String name)
    // ------------------------------------------------------------------------
    {
        Element elem;

        Node auth = getElementByXPath("./INPUT/AUTH");
        if (auth == null)
        {
            // Unlike getUser, a missing AUTH yields null without creating anything.
            return null;
        }

        // Normalized like getInputParam names, then compared exactly with NAME.
        name = Tools.toMixedCase(name);
        NodeList contexts = auth.getChildNodes();
        for (int i = 0; i < contexts.getLength(); i++)
        {
            Node n = contexts.item(i);

            // element?
            int ntype = n.getNodeType();
            if (ntype != Node.ELEMENT_NODE)
            {
                continue;
            }

            elem = (Element)n;
            String tagName = elem.getTagName();
            if (tagName.equals("FFParam")
                && name.equals(elem.getAttribute("NAME")))
            {
                // Returns the value of the first matching context.
                return new FFParam(elem).getValue();
            }
        }
        return null;
    }

    public Vector getUserContext()
    // ------------------------------------------------------------------------
    {
        Vector ret = new Vector();

        Node auth = getElementByXPath("./INPUT/AUTH");
        // An empty Vector, not null, when there is no AUTH.
        if (auth == null)
            return ret;
        NodeList contexts = auth.getChildNodes();
        for (int i = 0; i < contexts.getLength(); i++)
        {
            Node n = contexts.item(i);
            // element?
            int ntype = n.getNodeType();
            if (ntype != Node.ELEMENT_NODE)
                continue;
            Element elem = (Element)n;
            String tagName = elem.getTagName();
            // Only FFParam children of AUTH are collected, in document order.
            if (tagName.equals("FFParam"))
                ret.addElement(new FFParam(elem));
        }
        return ret;
    }

    public String getUserContextFilter()
    // ------------------------------------------------------------------------
    {
        //ret is the string returned 
        //the input vector will have FFParams which will be coupled like : <name1>='<value1>' and <name2>='<value2>'

        String ret = null;
        // sep starts empty so the first pair has no leading " and ", then becomes " and " for
        // every later pair.
        String sep = "";
        //if it turns out the vector is empty, ret will be null
        StringBuffer filter = new StringBuffer();

        Vector contexts = this.getUserContext();
        for (int i = 0; i < contexts.size(); i++)
        {
            //we always expect an FFParam here, although it might have been a smarter way to parse the xml 
            FFParam context = (FFParam)contexts.elementAt(i);
            if (context != null)
            {
                // Names go in unquoted and values in single quotes with inner quotes doubled.
                // Contexts role=rockin' and site=A give role='rockin''' and site='A'. A name that
                // is no XML name goes in as a literal, *[name()='...'], so it can't alter the filter.
                String name = context.getName();
                if (!XMLChar.isValidNCName(name))
                {
                    // A context named "my role" has a space and fails the NCName test, so it goes
                    // in as *[name()='my role']='...'.
                    name = "*[name()='" + quoteLiteral(name) + "']";
                }
                filter.append(sep).append(name).append("='").append(quoteLiteral(context.getValue())).append("'");
                sep = " and ";
            }
        }
        //dont return empty string
        if (filter.length() > 0)
        {
            // With no contexts the method returns null, never "".
            ret = filter.toString();
        }
        return ret;
    }

    // Doubles single quotes so the value stays inside its quoted literal.
    private static String quoteLiteral(String value)
    // ------------------------------------------------------------------------
    {
        // Null passes through as null.
        if (value == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // Each apostrophe is written twice: "it's" becomes "it''s", and "''" becomes "''''".
            if (c == '\'')
            {
                sb.append('\'');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // returns true if this is a correlated query
    public boolean isCorrelatedQuery()
    // ------------------------------------------------------------------------
    {
        // i. has Select/Query action
        // ii. query condition has no values but has meta attribute 'Correlated'
        // could be real conditions buried in condition and none should exist in CQ

        boolean ret = false;
        // Action is compared ignoring case, so "select" and "QUERY" also qualify.
        if (getAction().equalsIgnoreCase("Select")
            || getAction().equalsIgnoreCase("Query"))
        {
            FFBase condition = this.getCondition();
            if (condition != null)
            {
                Vector valueElements =
                    condition.getElementsByXPath("./FFAtt/FFValue");
                // A condition qualifies only with no values at all and at least one FFAtt carrying
                // an FFMeta named Correlated.
                if (valueElements == null || valueElements.size() == 0)
                {
                    Vector correlatedMetas =
                        condition.getElementsByXPath(
                            "./FFAtt/FFMeta[@NAME='Correlated']");
                    if (correlatedMetas != null && correlatedMetas.size() != 0)
                    {
                        ret = true;
                    }
                }
            }
        }
        return ret;

    }

    // Password methods.
    private void setToken(String token)
    // ------------------------------------------------------------------------
    {
        Element elem = getElementByXPath("./INPUT/AUTH");
        if (elem == null)
        {
            elem = createAuth();
        }
        // TOKEN is stored as given, with no Base64 step unlike PASSWORD.
        elem.setAttribute("TOKEN", token);
    }

    private String getToken()
    // ------------------------------------------------------------------------
    {
        Element elem = getElementByXPath("./INPUT/AUTH");
        if (elem == null)
        {
            // Like getUser, reading the token creates AUTH when missing.
            elem = createAuth();
        }
        return elem.getAttribute("TOKEN");
    }

    public void setPassword(String password)
    // ------------------------------------------------------------------------
    {
        Element elem = getElementByXPath("./INPUT/AUTH");
        if (elem == null)
        {
            elem = createAuth();
        }

        // A null password leaves any existing PASSWORD attribute in place.
        if (password != null)
        {
            // Bytes come from the platform default charset and are stored as Base64 text;
            // getPassword must run with the same default charset to get the same string back.
            byte[] encoded = Base64.encode(password.getBytes());
            elem.setAttribute("PASSWORD", new String(encoded));
        }
    }

    public String getPassword()
    // ------------------------------------------------------------------------
    {
        Element elem = getElementByXPath("./INPUT/AUTH");
        if (elem == null)
        {
            elem = createAuth();
        }

        // Reverses setPassword: Base64 decode, then bytes to a String in the default charset; AUTH
        // is created if missing.
        byte[] decoded = Base64.decode(elem.getAttribute("PASSWORD").getBytes());
        return new String(decoded);
    }

    // These create methods are internal, and used by methods to create elements
    // as needed.
    private Element createInput()
    // ------------------------------------------------------------------------
    {
        Element elem = doc.createElement("INPUT");
        // Always appends a new INPUT; callers check for one first, since a second INPUT would be
        // added otherwise.
        inst.appendChild(elem);
        return elem;
    }

    private Element createOutput()
    // ------------------------------------------------------------------------
    {
        Element elem = doc.createElement("OUTPUT");
        // Same rule as createInput: call only after finding no OUTPUT.
        inst.appendChild(elem);
        return elem;
    }

    private Element createAuth()
    // ------------------------------------------------------------------------
    {
        // AUTH goes under INPUT, creating INPUT first, so the "./INPUT/AUTH" lookups can then find
        // it.
        Node input = getElementByTag("INPUT");
        if (input == null)
        {
            input = createInput();
        }
        Element elem = doc.createElement("AUTH");
        input.appendChild(elem);
        return elem;
    }

    public static void main(String args[])
    // ------------------------------------------------------------------------
    {
        FFRequest req = null;

        // With no arguments a sample request is built in memory; with a file argument it is parsed
        // instead.
        if (args.length < 1)
        {
            req = new FFRequest("Query", "Part");

            // DEBUG comes from FFBase; when set, the tree is printed after each step.
            if (req.DEBUG)
            {
                System.out.println(req.toText());
            }

            req.setUser("testuser");
            // Stored as Base64, so the printed XML shows the encoded PASSWORD.
            req.setPassword("bar");

            if (req.DEBUG)
            {
                System.out.println(req.toText());
            }

            FFAtt att1 = new FFAtt("PartNumber", "12345");
            FFAtt att2 = new FFAtt("PartNumber", "45678");
            FFAtt att3 = new FFAtt("Revision", "134");

            req.addInputAtt(att1);
            // Same name as att1, so its values merge into the existing PartNumber att instead of
            // adding a second one.
            req.addInputAtt(att2);
            req.addInputAtt(att3);

            if (req.DEBUG)
            {
                System.out.println(req.toText());
            }

            FFAtt outatt1 = new FFAtt("PartNumber");
            FFAtt outatt2 = new FFAtt("PartNumber");
            FFAtt outatt3 = new FFAtt("Revision");

            req.addOutputAtt(outatt1);
            if (req.DEBUG)
            {
                System.out.println(req.toText());
            }
            // Already present, so OUTPUT is unchanged and the printout matches the previous one.
            req.addOutputAtt(outatt2);
            if (req.DEBUG)
            {
                System.out.println(req.toText());
            }
            req.addOutputAtt(outatt3);
            if (req.DEBUG)
            {
                System.out.println(req.toText());
            }

            FFParam param1 = new FFParam("foo1", "1");
            FFParam param2 = new FFParam("foo2", "2");

            req.addInputParam(param1);
            req.addInputParam(param2);
            // Goes under AUTH as an FFParam; the apostrophe is what quoteLiteral doubles when
            // building a user-context filter.
            req.addUserContext("role", "rockin'");

            FFCond cond = new FFCond("ANY");
            FFAtt att4 = new FFAtt("Revision", "12345", "STR", "EQ");
            cond.addAtt(att4);

            // Attached as a copy; the local cond is not part of the request afterwards.
            req.setCondition(cond);

            System.out.println(req.toText());
            System.out.println("======================================================\n");

            // Shows two input atts: PartNumber with both values and Revision.
            Vector atts = req.getInputAtts();
            System.out.println("# InputAtts: " + atts.size());
            for (int i = 0; i < atts.size(); i++)
            {
                System.out.println("Att #" + i);
                FFAtt fftemp = (FFAtt)atts.elementAt(i);
                System.out.println(fftemp.toText());
                System.out.println("======================================================\n");
            }
        }
        else
        {
            try
            {
                req = new FFRequest(new File(args[0]));
                if (args.length > 2)
                {
                    // args[2] gives the round-trip count; a non-number throws and is handled by
                    // the catch below.
                    int count = Integer.parseInt(args[2]);

                    Date begin = new Date();
                    for (int i = 0; i < count; i++)
                    {
                        // Each round writes the request to args[1], overwriting the file, then
                        // reads it back into req, so the total time covers count write/read pairs.
                        FileOutputStream fireqo = new FileOutputStream(args[1]);
                        ObjectOutputStream oos = new ObjectOutputStream(fireqo);
                        oos.writeObject(req);
                        oos.flush();
                        fireqo.close();
                        // Reinstantiate.
                        FileInputStream fireqi = new FileInputStream(args[1]);
                        ObjectInputStream ois = new ObjectInputStream(fireqi);
                        req = (FFRequest)ois.readObject();
                        ois.close();
                    }
                    Date end = new Date();
                    System.out.print("Serialized " + count + " requests in ");
                    System.out.println((end.getTime() - begin.getTime()) + " ms.");
                }
            }
            catch (Exception e)
            {
                // Any parse, I/O or serialization failure prints the trace and ends main before
                // the summary output.
                e.printStackTrace();
                return;
            }
        }

        // Both paths end here, printing the default condition, input group, XML and the three XSL
        // renderings of req.
        FFCond condtmp = req.getCondition();
        System.out.println("\nCondition:");
        System.out.println((condtmp == null) ? null : condtmp.toXPath());

        FFBase groupTmp = req.getInputGroup();
        System.out.println("\nInputGroup:");
        System.out.println((groupTmp == null) ? null : groupTmp.toText());

        System.out.println("\nXML:");
        System.out.println(req.toXML());
        System.out.println("\nSQL:");
        System.out.println(req.toSQL());
        System.out.println("\nPrepared SQL:");
        System.out.println(req.toPreparedSQL());
        System.out.println("\nLDAP:");
        System.out.println(req.toLDAP());
    }
}

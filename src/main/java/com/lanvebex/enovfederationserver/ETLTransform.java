package com.lanvebex.enovfederationserver;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs XSL rule files over FFGroups serialized as one XML document, then splits the result back
 * into one XML string per output FFGroup.
 */
public class ETLTransform {
    private static final String ID = "$Id: ETLTransform.java,v 1.5 2002/06/21 11:10:45 devuser Exp $";

    //
    // Instance Variables
    //

    // Input Parameters
    private Hashtable inputParams = null;

    // Current Input Groups
    private Vector inputGroups = new Vector();

    // Last Output Groups
    private Vector outputGroups = new Vector();


    //
    // Interface Methods
    //

    public void setGroup(FFGroup group) {
        // Clears the input list first, so the next transform sees only this group.
        clearGroups();
        addGroup(group);
    }

    public void addGroup(FFGroup group) {
        inputGroups.addElement(group);
    }

    public void clearGroups() {
        inputGroups.removeAllElements();
    }

    public Vector getInputGroups() {
        return inputGroups;
    }

    public Vector getOutputGroups() {
        return outputGroups;
    }

    public void setParam(String key, String value) {
        if (inputParams == null) {
            inputParams = new Hashtable();
        }

        inputParams.put(key, value);
    }

    public void setParams(Hashtable params) {
        inputParams = params;
    }

    public int transform(String rules) {
        // Keeps the output for getOutputGroups. The count is 0 when the transformation fails,
        // because the helper then returns an empty Vector.
        outputGroups = transform(rules, inputGroups, inputParams);
        return outputGroups.size();
    }

    public static FFGroup transform(String rules, FFGroup input, Hashtable params) {
        return transform(rules, input, null, params);
    }

    public static FFGroup transform(String rules, FFGroup host, FFGroup remote, Hashtable params) {
        Vector inputs = new Vector();

        inputs.addElement(host);
        if (remote != null) {
            inputs.addElement(remote);
        }

        FFGroup result = null;

        try {
            // Only the first output group is kept. With no output group, firstElement throws
            // NoSuchElementException, which is caught below like a parse failure.
            String output = (String)transform(rules, inputs, params).firstElement();
            StringReader sr = new StringReader(output);
            result = new FFGroup(sr);
        } catch (Exception e) {
            // A missing output or a parse failure becomes an FFGroup built from the exception
            // rather than being thrown.
            result = new FFGroup(e);
        }

        return result;
    }

    /**
     * Inputs are concatenated in order, inside one FFResponse element when there are several.
     * Any error is printed and leaves an empty Vector.
     */
    private static Vector transform(String rules, Vector inputs, Hashtable params) {
        XSLTransform xsl = new XSLTransform();
        StringBuffer xml = new StringBuffer();
        int numInputs = inputs.size();
        String xslCode = null;

        String result = null;
        Vector output = new Vector();

        String SEP = "/";

        try {
            // Add all the input groups as one XML document: several go, without their XML
            // declarations, inside one FFResponse root element
            for (int i = 0; i < inputs.size(); i++) {
                FFGroup group = (FFGroup)inputs.elementAt(i);
                String groupXML = group.toXML();
                if (numInputs > 1) {
                    groupXML = groupXML.substring(groupXML.indexOf("<FFGroup"));
                }
                xml.append(groupXML);
            }
            if (numInputs > 1) {
                xml.insert(0, "<FFResponse>").append("</FFResponse>");
            }

            // Set xml and xsl params
            xsl.setXMLInput(xml.toString());
            xsl.setXSLParams(params);

            // See if a rule file exists for this number of input adapters
            xslCode = xsl.getXSLCode("etl" + SEP + rules + "-" + numInputs + ".xsl");
            if (xslCode == null) {
                // There isn't, just use the default ETL transformation rules
                xslCode = xsl.getXSLCode("etl" + SEP + rules + ".xsl");
            }

            // Perform the transformation...
            result = xsl.doXSLT();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        // Create the output vector of groups by parsing the XML
        if (result != null) {
            String OUTPUTXMLTEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            String OUTPUTXMLSTART = "<FFGroup ";
            String OUTPUTXMLEND = "</FFGroup>";
            String resultXML = "";

            // When text precedes the first group, that prefix replaces the default declaration and
            // is put before every group, so each string is a standalone document.
            int groupStart = result.indexOf(OUTPUTXMLSTART);

            // Create the header template
            if (groupStart > 0) {
                OUTPUTXMLTEMPLATE = result.substring(0, groupStart);
            }

            while (groupStart >= 0) {
                // Parse out individual groups
                int groupEnd = result.indexOf(OUTPUTXMLEND);

                if (groupEnd > 0) {
                    // Extract group XML from output
                    resultXML = result.substring(groupStart, groupEnd + OUTPUTXMLEND.length());

                    // Clean up result
                    result = result.substring(groupEnd + OUTPUTXMLEND.length());

                    // Add headerXML to groupXML
                    output.addElement(OUTPUTXMLTEMPLATE + resultXML);
                } else {
                    // No closing tag left, nothing more to extract
                    break;
                }

                groupStart = result.indexOf(OUTPUTXMLSTART);
            }
        }

        return output;
    }

    private static String ident() {
        return(ID);
    }

    public static void main(String[] args) {
        System.out.println(ident());
    }
}

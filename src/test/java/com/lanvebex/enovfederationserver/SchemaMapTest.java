/*
 * Checks SchemaMap federation in four steps: a global request for a mapped object is split into
 * one local request per application, local responses are renamed back into global objects, several
 * local responses are merged by key into one composite group, and the parsed map exposes flags and
 * object descriptions. Every test builds a fresh SchemaMap from MAP through map(), so no map state
 * is shared between calls. describe and objects flatten a request or a group into one string, so
 * each assertion checks the whole result at once.
 */
package com.lanvebex.enovfederationserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvebex.enovfederationserver.util.DOM;

import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Schema map federation: toLocals, toGlobal, toComposite, the map flags and its objects.
 */
public class SchemaMapTest {

    /**
     * Part maps to PDM's PART and ERP's ITEM and has the key PartNumber; Revision exists only in
     * PDM and Cost only in ERP. Person belongs to HR and has no MA mappings. These shapes decide
     * the fan-out counts and the COMPOSITE and MAP flags expected below.
     */
    static final String MAP = "<SCHEMA_MAP>"
        + "<FBO NAME=\"Part\" APP=\"PDM\"><MA APP=\"PDM\" NAME=\"PART\"/><MA APP=\"ERP\" NAME=\"ITEM\"/>"
        + "<FBK NAME=\"PartNumber\" TYPE=\"STR\"><MA APP=\"PDM\" NAME=\"PART\" ATT=\"PART_NO\"/><MA APP=\"ERP\" NAME=\"ITEM\" ATT=\"ITEM_ID\"/></FBK>"
        + "<FBA NAME=\"Revision\" TYPE=\"STR\"><MA APP=\"PDM\" NAME=\"PART\" ATT=\"REV\"/></FBA>"
        + "<FBA NAME=\"Cost\" TYPE=\"NUM\"><MA APP=\"ERP\" NAME=\"ITEM\" ATT=\"UNIT_COST\"/></FBA></FBO>"
        + "<FBO NAME=\"Person\" APP=\"HR\"><FBK NAME=\"Login\" TYPE=\"STR\"/><FBA NAME=\"Name\" TYPE=\"STR\"/></FBO>"
        + "</SCHEMA_MAP>";

    static SchemaMap map() throws Exception {
        return new SchemaMap(new StringReader(MAP));
    }

    static String describe(FFRequest req) {
        StringBuffer sb = new StringBuffer(req.getApp() + " " + req.getTarget() + " " + req.getOutputClass() + " [");
        Vector out = req.getOutputAtts("*");
        for (int i = 0; i < out.size(); i++)
            sb.append(i > 0 ? " " : "").append(((FFAtt) out.elementAt(i)).getName());
        sb.append("]");
        FFCond cond = req.getCondition();
        // A request without a condition adds nothing after the bracket, as in the Person case.
        Vector atts = (cond == null) ? new Vector() : cond.getAtts();
        for (int i = 0; i < atts.size(); i++) {
            FFAtt att = (FFAtt) atts.elementAt(i);
            sb.append(" ").append(att.getName()).append(" ").append(att.getValue().getOper())
              .append(" ").append(att.getValue().getValue());
        }
        return sb.toString();
    }

    @Test
    public void globalRequestFansOutToLocalRequests() throws Exception {
        FFRequest global = new FFRequest("Query", "Part");
        global.addInputParam(new FFParam("Max", "10"));
        global.addOutputAtt(new FFAtt("PartNumber"));
        global.addOutputAtt(new FFAtt("Revision"));
        global.addOutputAtt(new FFAtt("Cost", null, "NUM"));
        FFCond cond = new FFCond(FFCond.TYPE_ALL);
        cond.addAtt(new FFAtt("PartNumber", "12*", "STR", "LK"));
        cond.addAtt(new FFAtt("Revision", "B"));
        global.setCondition(cond);

        // The assertions expect the PDM request first and the ERP request second. Each keeps only
        // the attributes its application maps, so ERP loses the Revision condition. Action, input
        // params and Cost's NUM type carry over to both.
        Vector locals = map().toLocals(global);
        assertEquals(2, locals.size());
        assertEquals("PDM PART PART [PART_NO REV] PART_NO LK 12* REV EQ B", describe((FFRequest) locals.elementAt(0)));
        FFRequest erp = (FFRequest) locals.elementAt(1);
        assertEquals("ERP ITEM ITEM [ITEM_ID UNIT_COST] ITEM_ID LK 12*", describe(erp));
        assertEquals("Query", erp.getAction());
        assertEquals("10", erp.getInputParamValue("Max"));
        assertEquals("NUM", ((FFAtt) erp.getOutputAtts("*").elementAt(1)).getType());

        // Person has no MA elements, so one request is expected, addressed to its APP, HR, with
        // the names unchanged.
        FFRequest person = new FFRequest("Query", "Person");
        person.addOutputAtt(new FFAtt("Login"));
        locals = map().toLocals(person);
        assertEquals(1, locals.size());
        assertEquals("HR Person Person [Login]", describe((FFRequest) locals.elementAt(0)));

        // Car is not in the map, so the single request has an empty application, hence the leading
        // space in the expected text.
        FFRequest other = new FFRequest("Query", "Car");
        other.addOutputAtt(new FFAtt("Make"));
        locals = map().toLocals(other);
        assertEquals(1, locals.size());
        assertEquals(" Car Car [Make]", describe((FFRequest) locals.elementAt(0)));

        // a request with no content fans out to self-closing local requests
        locals = map().toLocals(new FFRequest(new StringReader("<FFRequest ACTION=\"Query\" TARGET=\"Part\"/>")));
        assertEquals(2, locals.size());
        assertEquals("ITEM", ((FFRequest) locals.elementAt(1)).getTarget());
    }

    /**
     * Builds a response holding one Object group named Query with status 0 and one object per row.
     * Each row is read as name, value pairs, so its length must be even.
     */
    static FFResponse local(String app, String type, String[][] rows) {
        FFResponse response = new FFResponse();
        FFGroup group = response.setGroup(new FFGroup(FFGroup.Type_Object, "Query"));
        group.setStatusCode(0);
        for (int i = 0; i < rows.length; i++) {
            FFObject obj = group.addObject(new FFObject(type));
            obj.setApp(app);
            for (int j = 0; j < rows[i].length; j += 2)
                obj.addAtt(new FFAtt(rows[i][j], rows[i][j + 1]));
        }
        return response;
    }

    /**
     * Writes each object as its type followed by its attribute names, with a star on key
     * attributes and "=value" only where a value is set. Objects are separated by "; ".
     */
    static String objects(FFGroup group) {
        StringBuffer sb = new StringBuffer();
        Vector objects = group.getObjects();
        for (int i = 0; i < objects.size(); i++) {
            FFObject obj = (FFObject) objects.elementAt(i);
            sb.append(i > 0 ? "; " : "").append(obj.getType());
            Vector atts = obj.getAtts();
            for (int j = 0; j < atts.size(); j++) {
                FFAtt att = (FFAtt) atts.elementAt(j);
                sb.append(" ").append(att.getName()).append(att.isKey() ? "*" : "");
                if (att.getValue() != null)
                    sb.append("=").append(att.getValue().getValue());
            }
        }
        return sb.toString();
    }

    @Test
    public void localResponseBecomesGlobal() throws Exception {
        FFResponse local = local("PDM", "PART", new String[][] {{"PART_NO", "12A", "REV", "B", "EXTRA", "x"}});
        FFObject part = (FFObject) local.getGroup().getObjects().elementAt(0);
        part.addMeta("UUID", "u1");
        local.getGroup().addObject(new FFObject("Other")).addAtt(new FFAtt("A", "1"));
        local.getGroup().addObject(new FFObject("ITEM")).setApp("PDM");

        // PART becomes Part, PART_NO becomes the key PartNumber and REV becomes Revision, while
        // the unmapped EXTRA is dropped. Other is not in the map and passes through unchanged.
        // ITEM tagged PDM keeps its name because Part maps ITEM only for ERP. The UUID meta is
        // carried over to the global object.
        FFGroup global = map().toGlobal(local).getGroup();
        assertEquals("Query", global.getName());
        assertEquals(0, global.getStatusCode());
        assertEquals("Part PartNumber*=12A Revision=B; Other A=1; ITEM", objects(global));
        assertEquals("u1", ((FFObject) global.getObjects().elementAt(0)).getMetaValue("UUID"));
    }

    @Test
    public void localResponsesMergeIntoOneComposite() throws Exception {
        Vector responses = new Vector();
        responses.addElement(local("PDM", "PART", new String[][] {{"PART_NO", "12A", "REV", "B"}, {"PART_NO", "12B", "REV", "A"}}));
        responses.addElement(local("ERP", "ITEM", new String[][] {{"ITEM_ID", "12A", "UNIT_COST", "4.5"}, {"ITEM_ID", "12C", "UNIT_COST", "7"}}));

        // Rows are merged on the key value. 12A occurs in both responses, so it becomes one Part
        // with both Revision and Cost. 12B (PDM only) and 12C (ERP only) each keep just their own
        // side's attributes. That gives three objects, and SIZE is "3".
        FFGroup all = map().toComposite(responses, null).getGroup();
        assertEquals("Part PartNumber*=12A Revision=B Cost=4.5; Part PartNumber*=12B Revision=A; Part PartNumber*=12C Cost=7",
                     objects(all));
        assertEquals("3", all.getMetaValue("SIZE"));
        assertEquals(0, all.getStatusCode());

        FFCond filter = new FFCond(FFCond.TYPE_ALL);
        filter.addAtt(new FFAtt("Revision", "B"));
        // The filter is applied after merging, so only the merged 12A, whose Revision is B,
        // remains, and SIZE is "1".
        FFGroup filtered = map().toComposite(responses, filter).getGroup();
        assertEquals("Part PartNumber*=12A Revision=B Cost=4.5", objects(filtered));
        assertEquals("1", filtered.getMetaValue("SIZE"));

        // With only the PDM response left, the two PDM parts give a SIZE of "2".
        responses.removeElementAt(1);
        assertEquals("2", map().toComposite(responses, null).getGroup().getMetaValue("SIZE"));
    }

    @Test
    public void mapFlagsApplicationsAndObjects() throws Exception {
        SchemaMap map = map();
        // Loading the map writes the flags onto each FBO element. Part, which has MA mappings,
        // gets T T; Person gets F F. getLocalApp returns HR for Person but null for Part, even
        // though Part has an APP attribute.
        Element part = DOM.getElementByXPath(map.getElement(), "FBO[@NAME='Part']");
        Element person = DOM.getElementByXPath(map.getElement(), "FBO[@NAME='Person']");
        assertEquals("T T", part.getAttribute("COMPOSITE") + " " + part.getAttribute("MAP"));
        assertEquals("F F", person.getAttribute("COMPOSITE") + " " + person.getAttribute("MAP"));
        assertEquals("HR", map.getLocalApp("Person"));
        assertNull(map.getLocalApp("Part"));

        // getObjects describes the global object with its attributes in map order and without
        // values, keeping attribute types. A null name returns every object, two here.
        assertEquals("Part PartNumber Revision Cost", objects(map.getObjects("Part")));
        assertEquals("NUM", ((FFObject) map.getObjects("Part").getObjects().elementAt(0)).getAtt("Cost").getType());
        assertEquals(2, map.getObjects(null).getSize());
    }
}

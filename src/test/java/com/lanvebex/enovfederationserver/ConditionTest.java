/*
 * Checks that one FFCond tree renders consistently as literal SQL, prepared SQL, LDAP and XPath,
 * that FFRequest builds whole statements around a condition, and that FFGroup.filter keeps exactly
 * the objects an XPath selection over the group's element picks. Fixture builders make conditions
 * (partCond, salaryCond, cond) and a three-person group (people). kept filters a group in place
 * and lists the first names left, which firstNames reads from FFObject or raw Element entries.
 * Tests build a fresh group for each check because filtering changes the group.
 */
package com.lanvebex.enovfederationserver;

import static org.junit.Assert.assertEquals;

import com.lanvebex.enovfederationserver.util.DOM;

import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Condition translation to SQL, LDAP and XPath, and group filtering.
 */
public class ConditionTest {

    // FFCond main's condition: ANY of (PartNumber = 12345 AND Revision LK A*) and (Author = Fred)
    static FFCond partCond() {
        // top is ANY and each child is ALL; the expected strings show ANY as OR, ALL as AND, and
        // every nested condition wrapped in its own parentheses.
        FFCond top = new FFCond(FFCond.TYPE_ANY);
        FFCond one = top.addCondition(new FFCond(FFCond.TYPE_ALL));
        one.addAtt(new FFAtt("PartNumber", "12345"));
        // The four-argument FFAtt takes name, value, type and operator; LK with "A*" is expected
        // to become LIKE 'A%' in SQL and a starts-with test in XPath.
        one.addAtt(new FFAtt("Revision", "A*", "STR", "LK"));
        top.addCondition(new FFCond(FFCond.TYPE_ALL)).addAtt(new FFAtt("Author", "Fred"));
        return top;
    }

    // FFGroup main's condition: ALL, MATCH false, of LastName = Sample1 and ANY Salary $1 or $3
    static FFCond salaryCond() {
        // MATCH false negates the whole condition: NOT in SQL, ! in LDAP and not() in XPath, as
        // mainConditionsInEachLanguage expects.
        FFCond c = new FFCond("ALL", false);
        c.addAtt(new FFAtt("LastName", "Sample1"));
        FFCond c2 = new FFCond("ANY", true);
        c2.addAtt(new FFAtt("Salary", "$1"));
        c2.addAtt(new FFAtt("Salary", "$3"));
        c.addCondition(c2);
        return c;
    }

    /**
     * Builds a one-level condition of the given type with the attributes added in array order,
     * which is the order their terms appear in every rendered string.
     */
    static FFCond cond(String type, FFAtt[] atts) {
        FFCond c = new FFCond(type);
        for (int i = 0; i < atts.length; i++)
            c.addAtt(atts[i]);
        return c;
    }

    @Test
    public void mainConditionsInEachLanguage() {
        FFCond part = partCond();
        // Literal SQL quotes STR values, and prepared SQL puts a ? in each value's place, in the
        // same order.
        assertEquals("((PartNumber = '12345' AND Revision LIKE 'A%') OR (Author = 'Fred'))", part.toSQL());
        assertEquals("((PartNumber = ? AND Revision LIKE ?) OR (Author = ?))", part.toPreparedSQL());
        // LDAP uses prefix notation, | for ANY and & for ALL, and keeps * as its own wildcard for
        // LK.
        assertEquals("(|(&(PartNumber=12345)(Revision=A*))(&(Author=Fred)))", part.toLDAP());
        assertEquals("((FFAtt[@NAME='PartNumber']/FFValue = '12345' and FFAtt[@NAME='Revision']/FFValue[starts-with(., 'A')])"
            + " or (FFAtt[@NAME='Author']/FFValue = 'Fred'))", part.toXPath());

        FFCond salary = salaryCond();
        assertEquals("NOT (LastName = 'Sample1' AND (Salary = '$1' OR Salary = '$3'))", salary.toSQL());
        assertEquals("(!(&(LastName=Sample1)(|(Salary=$1)(Salary=$3))))", salary.toLDAP());
        assertEquals("not((FFAtt[@NAME='LastName']/FFValue = 'Sample1' and (FFAtt[@NAME='Salary']/FFValue = '$1'"
            + " or FFAtt[@NAME='Salary']/FFValue = '$3')))", salary.toXPath());
    }

    @Test
    public void operatorsQuotesAndNumberTypes() {
        // Covers NE, GT, LE, LK, GE and LT, plus a valueless attribute, which leaves no term in
        // any of the outputs.
        FFCond c = cond(FFCond.TYPE_ALL, new FFAtt[] {
            new FFAtt("Name", "O'Brien", "STR", "NE"),
            new FFAtt("Qty", "5", "INT", "GT"),
            new FFAtt("Cost", "2.5", "NUM", "LE"),
            new FFAtt("Code", "a(b)*?c", "STR", "LK"),
            new FFAtt("Tag", "x*", "STR", "GE"),
            new FFAtt("Mark", "m", "STR", "LT"),
            new FFAtt("Empty")});
        // The quote in O'Brien is doubled; INT and NUM values go unquoted; LK maps * to % and ? to
        // _ while keeping parentheses; GE keeps * as a literal character.
        assertEquals("(Name <> 'O''Brien' AND Qty > 5 AND Cost <= 2.5 AND Code LIKE 'a(b)%_c'"
            + " AND Tag >= 'x*' AND Mark < 'm')", c.toSQL());
        // LDAP has no strict comparisons, so GT becomes >= and not =, and LT becomes <= and not =.
        // In LK, parentheses escape to \28 and \29 and ? becomes *, while in GE the * escapes to
        // \2a.
        assertEquals("(&(!(Name=O'Brien))(&(Qty>=5)(!(Qty=5)))(Cost<=2.5)(Code=a\\28b\\29**c)"
            + "(Tag>=x\\2a)(&(Mark<=m)(!(Mark=m))))", c.toLDAP());
        // A value holding a single quote switches XPath to double quotes; LK keeps only the text
        // before the first wildcard as the starts-with prefix, here "a(b)".
        assertEquals("(not(FFAtt[@NAME='Name']/FFValue = \"O'Brien\") and FFAtt[@NAME='Qty']/FFValue > 5"
            + " and FFAtt[@NAME='Cost']/FFValue <= 2.5 and FFAtt[@NAME='Code']/FFValue[starts-with(., 'a(b)')]"
            + " and FFAtt[@NAME='Tag']/FFValue >= 'x*' and FFAtt[@NAME='Mark']/FFValue < 'm')", c.toXPath());
        // An empty condition renders as "", not "()".
        assertEquals("", new FFCond(FFCond.TYPE_ALL).toSQL());
    }

    @Test
    public void requestForms() {
        // The named condition "Other" appears in neither the SQL nor the LDAP; only the default
        // condition is rendered.
        FFRequest query = new FFRequest("Query", "Part");
        query.addOutputAtt(new FFAtt("PartNumber"));
        query.addOutputAtt(new FFAtt("Revision"));
        query.setCondition(cond(FFCond.TYPE_ANY, new FFAtt[] {new FFAtt("Revision", "12345")}));
        query.setNamedCond(cond(FFCond.TYPE_ANY, new FFAtt[] {new FFAtt("Other", "1")}), "Other");
        assertEquals("SELECT PartNumber, Revision FROM Part WHERE (Revision = '12345')", query.toSQL());
        assertEquals("SELECT PartNumber, Revision FROM Part WHERE (Revision = ?)", query.toPreparedSQL());
        // LDAP ANDs the condition with objectClass set to the request's object name.
        assertEquals("(&(objectClass=Part)(|(Revision=12345)))", query.toLDAP());
        // Actions are given in different letter cases across these requests, and all render. With
        // no output attributes and no condition, SQL selects * and LDAP is the bare objectClass
        // test.
        FFRequest all = new FFRequest("SELECT", "Part");
        assertEquals("SELECT * FROM Part", all.toSQL());
        assertEquals("(objectClass=Part)", all.toLDAP());

        FFRequest insert = new FFRequest("Insert", "Part");
        insert.addInputAtt(new FFAtt("PartNumber", "P'1"));
        insert.addInputAtt(new FFAtt("Qty", "3", "INT"));
        // Input attributes give both the column list and the values; STR values are quoted with
        // inner quotes doubled, INT values are not.
        assertEquals("INSERT INTO Part (PartNumber, Qty) VALUES ('P''1', 3)", insert.toSQL());
        assertEquals("INSERT INTO Part (PartNumber, Qty) VALUES (?, ?)", insert.toPreparedSQL());

        FFRequest update = new FFRequest("update", "Part");
        update.addInputAtt(new FFAtt("Qty", "4", "INT"));
        update.setCondition(cond(FFCond.TYPE_ALL, new FFAtt[] {new FFAtt("PartNumber", "P1")}));
        // SET comes from the input attributes and WHERE from the default condition.
        assertEquals("UPDATE Part SET Qty = 4 WHERE (PartNumber = 'P1')", update.toSQL());

        assertEquals("DELETE FROM Part", new FFRequest("Delete", "Part").toSQL());
    }

    /**
     * "Alex" and "alex" differ only in case, and Smith and Smithers differ only in their ending;
     * together they exercise case rules and wildcards.
     */
    static FFGroup people() {
        FFGroup group = new FFGroup(FFGroup.Type_Object, "People");
        String[][] rows = {{"Alex", "Smith", "$1"}, {"alex", "Jones", "$2"}, {"Bob", "Smithers", "$3"}};
        for (int i = 0; i < rows.length; i++) {
            FFObject p = new FFObject("Person");
            p.addAtt(new FFAtt("FirstName", rows[i][0]));
            p.addAtt(new FFAtt("LastName", rows[i][1]));
            p.addAtt(new FFAtt("Salary", rows[i][2]));
            group.addObject(p);
        }
        return group;
    }

    /**
     * filter changes the group it is given, so each caller passes a fresh group.
     */
    static String kept(FFGroup group, FFCond cond) {
        group.filter(cond);
        return firstNames(group.getObjects());
    }

    static String firstNames(Vector objects) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < objects.size(); i++) {
            Object o = objects.elementAt(i);
            // DOM.getElementsByXPath yields Elements, which are wrapped as FFObject here so both
            // sources are read the same way.
            FFObject obj = (o instanceof FFObject) ? (FFObject) o : new FFObject((Element) o);
            // Each listed object must have a FirstName attribute with a value.
            sb.append(i > 0 ? "," : "").append(obj.getAtt("FirstName").getValue().getValue());
        }
        return sb.toString();
    }

    @Test
    public void xpathSelectsWhatTheFilterKeeps() {
        FFCond[] conds = {
            cond(FFCond.TYPE_ALL, new FFAtt[] {new FFAtt("FirstName", "Alex"), new FFAtt("LastName", "Smith")}),
            cond(FFCond.TYPE_ANY, new FFAtt[] {new FFAtt("Salary", "$2"), new FFAtt("Salary", "$3")}),
            salaryCond()};
        // No one has LastName Sample1, so salaryCond's inner ALL is false for everyone, and its
        // negation keeps all three.
        String[] expected = {"Alex", "alex,Bob", "Alex,alex,Bob"};
        for (int i = 0; i < conds.length; i++) {
            FFGroup group = people();
            // The XPath runs before the filter on the same group, because filter then changes that
            // group.
            Vector selected = DOM.getElementsByXPath(group.getElement(), "FFObject[" + conds[i].toXPath() + "]");
            assertEquals(expected[i], firstNames(selected));
            assertEquals(expected[i], kept(group, conds[i]));
        }
    }

    @Test
    public void filterRules() throws Exception {
        // EQ is case-sensitive: "alex" is dropped.
        assertEquals("Alex", kept(people(), cond(FFCond.TYPE_ALL, new FFAtt[] {new FFAtt("FirstName", "Alex")})));
        // LK is case-insensitive, so ALEX matches both Alex and alex.
        assertEquals("Alex,alex", kept(people(), cond(FFCond.TYPE_ALL, new FFAtt[] {new FFAtt("FirstName", "ALEX", "STR", "LK")})));
        assertEquals("Alex,Bob", kept(people(), cond(FFCond.TYPE_ALL, new FFAtt[] {new FFAtt("LastName", "smith*", "STR", "LK")})));
        // ? stands for exactly one character and the whole value must match, so Smithers fails.
        assertEquals("Alex", kept(people(), cond(FFCond.TYPE_ALL, new FFAtt[] {new FFAtt("LastName", "Sm?th", "STR", "LK")})));
        FFCond not = cond(FFCond.TYPE_ALL, new FFAtt[] {new FFAtt("Salary", "$1")});
        // setMatch(false) inverts the test, keeping everyone whose Salary is not $1.
        not.setMatch(false);
        assertEquals("alex,Bob", kept(people(), not));
        // a condition read from XML without MATCH matches as true
        FFCond parsed = new FFCond(DOM.toDOM("<FFCond TYPE=\"ALL\"><FFAtt NAME=\"FirstName\"><FFValue OPER=\"EQ\">Alex</FFValue>"
            + "</FFAtt></FFCond>").getDocumentElement(), true);
        assertEquals("Alex", kept(people(), parsed));
        // An attribute that no object has matches nothing, so every object is dropped.
        assertEquals("", kept(people(), cond(FFCond.TYPE_ANY, new FFAtt[] {new FFAtt("Missing", "x")})));
        // An unknown operator matches nothing rather than throwing.
        assertEquals("", kept(people(), cond(FFCond.TYPE_ANY, new FFAtt[] {new FFAtt("FirstName", "Alex", "STR", "XX")})));

        // a kept object drops the children that fail
        FFGroup group = new FFGroup(FFGroup.Type_Object, "Tree");
        // addObject returns the object it added, which allows the chained setup below.
        FFObject parent = group.addObject(new FFObject("Node"));
        parent.addAtt(new FFAtt("FirstName", "Alex"));
        parent.addObject(new FFObject("Node")).addAtt(new FFAtt("FirstName", "Alex"));
        parent.addObject(new FFObject("Node")).addAtt(new FFAtt("FirstName", "Bob"));
        kept(group, cond(FFCond.TYPE_ALL, new FFAtt[] {new FFAtt("FirstName", "Alex")}));
        // The only top-level object is the parent; after filtering, one of its two children is
        // left.
        assertEquals(1, ((FFObject) group.getObjects().elementAt(0)).getObjects().size());
    }
}

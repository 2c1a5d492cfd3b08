/*
 * Checks Tools.toMixedCase through the classes that normalize names with it: FFRequest actions and
 * user context, FFCond names, FFObject meta names and FFParam names. Names written in all capitals
 * come out capitalized and lowercased, while mixed-case names such as rscProject are kept.
 */
package com.lanvebex.enovfederationserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tools.toMixedCase rules, through the classes that normalize names with it.
 */
public class ToolsTest {

    @Test
    public void namesAreMixedCasedAlike() {
        FFRequest req = new FFRequest("QUERY", "Part");
        // The action given as QUERY matches Query after normalization.
        assertTrue(req.hasAction("Query"));
        req.addUserContext("ROLE", "Team Lead");
        req.addUserContext("RSCORG", "X");
        req.addUserContext("rscProject", "Y");
        // ROLE becomes Role and RSCORG becomes Rscorg, while rscProject stays as it is. Entries
        // are joined with " and " in the order they were added.
        assertEquals("Role='Team Lead' and Rscorg='X' and rscProject='Y'", req.getUserContextFilter());

        // the unnamed condition is found under the null name
        req.setCondition(new FFCond(FFCond.TYPE_ALL));
        assertEquals("", req.getCondition().getName());

        FFObject obj = new FFObject("Part");
        obj.addMeta("UUID", "1");
        // Lookup names are normalized too, so both Uuid and UUID find the meta stored as UUID.
        assertEquals("1", obj.getMetaValue("Uuid"));
        assertEquals("1", obj.getMetaValue("UUID"));
        obj.addMeta("Correlated", "2");
        assertEquals("2", obj.getMetaValue("Correlated"));
        // Normalizing an already normalized name gives the same result, UUID to Uuid to Uuid.
        assertEquals("Uuid", new FFParam(new FFParam("UUID").getName()).getName());
    }
}

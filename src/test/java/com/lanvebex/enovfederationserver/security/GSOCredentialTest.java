/*
 * Checks GSOCredential against an in-memory LDAP directory built from the settings in
 * FFGSO.properties, and its filtering of credential XML by user context. directory() starts the
 * listener that getDescription then reaches, and the test shuts it down in finally. CREDENTIALS
 * holds two user credentials, the first with two user contexts, the second marked default.
 */
package com.lanvebex.enovfederationserver.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.util.LoadProperties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.URI;

import org.junit.Test;

/**
 * GSO credentials from the in-memory directory that FFGSO.properties points at.
 */
public class GSOCredentialTest {

    static final String CREDENTIALS = "<credentials version=\"1.0\"><usercredential><username>Bob1</username>"
        + "<password>thisismypassword</password><usercontext><Rscorg>Implementation</Rscorg><Role>Web Monkey</Role>"
        + "<Rscrole>Simian Synonym</Rscrole><Rscproject>Adapater X</Rscproject></usercontext><usercontext>"
        + "<Rscorg>Implementation</Rscorg><Role>Team Lead</Role><Rscrole>Designer</Rscrole></usercontext></usercredential>"
        + "<usercredential default=\"true\"><username>db2admin</username><password>db2admin</password></usercredential>"
        + "</credentials>";

    /**
     * Reads a setting from FFGSO.properties, resolved relative to the GSOCredential class.
     */
    static String setting(String name) {
        return LoadProperties.getProperty(GSOCredential.class, "FFGSO.properties", name);
    }

    /**
     * The base DN is the URL path without its leading slash, and the port comes from the URL.
     * Setting the schema to null turns off schema checks so the LDIF entries load as written, and
     * the true flag clears the directory before import.
     */
    static InMemoryDirectoryServer directory() throws Exception {
        URI url = new URI(setting("GSOUrl"));
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(url.getPath().substring(1));
        config.addAdditionalBindCredentials(setting("DirUser"), setting("DirCredentials"));
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("gso", url.getPort()));
        config.setSchema(null);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, "stubs/gso.ldif");
        server.startListening();
        return server;
    }

    @Test
    public void descriptionFromTheDirectory() throws Exception {
        GSOCredential cred = new GSOCredential();
        // Before any server is listening, getDescription returns "ERROR".
        assertEquals("ERROR", cred.getDescription("sampleuser", "testLCA"));
        InMemoryDirectoryServer server = directory();
        try {
            assertEquals(CREDENTIALS, cred.getDescription("sampleuser", "testLCA"));
            // An unknown credential name yields null.
            assertNull(cred.getDescription("sampleuser", "noSuchCred"));
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    public void credentialFiltering() {
        GSOCredential cred = new GSOCredential();
        FFRequest req = new FFRequest("Query", "Part");
        req.addUserContext("ROLE", "Team Lead");
        req.addUserContext("RSCORG", "Implementation");
        // The usercontext matching both Role and Rscorg is chosen, and its username and password
        // are appended inside it.
        String lead = cred.filterCredential(CREDENTIALS, req.getUserContextFilter());
        assertTrue(lead, lead.endsWith("<usercontext><Rscorg>Implementation</Rscorg><Role>Team Lead</Role>"
            + "<Rscrole>Designer</Rscrole><username>Bob1</username><password>thisismypassword</password></usercontext>"));
        // No matching context yields null.
        assertNull(cred.filterCredential(CREDENTIALS, "Role='Nobody'"));
        // a context name can't widen the filter
        FFRequest odd = new FFRequest("Query", "Part");
        odd.addUserContext("Role", "Nobody");
        odd.addUserContext("Role or Role", "Team Lead");
        // The filter still requires Role='Nobody', so nothing matches.
        assertNull(cred.filterCredential(CREDENTIALS, odd.getUserContextFilter()));

        String fallback = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><usercontext><username>db2admin</username>"
            + "<password>db2admin</password></usercontext>";
        // An empty filter falls back to the default credential, returned as a usercontext with an
        // XML declaration.
        assertEquals(fallback, cred.filterCredential(CREDENTIALS, ""));
        String single = "<credentials><usercredential><username>db2admin</username><password>db2admin</password>"
            + "</usercredential></credentials>";
        // A lone credential without a default mark is also used when the filter is null.
        assertEquals(fallback, cred.filterCredential(single, null));
        String marked = single.replaceFirst(">db2admin</password>", ">a&amp;b&lt;c</password>");
        // Escaped characters in the password stay escaped in the output.
        assertEquals(fallback.replaceFirst(">db2admin</password>", ">a&amp;b&lt;c</password>"), cred.filterCredential(marked, null));
        String twoDefaults = CREDENTIALS.replaceFirst("<usercredential>", "<usercredential default=\"true\">");
        // With two credentials marked default there is no single fallback, so the result is null.
        assertNull(cred.filterCredential(twoDefaults, ""));

        // An unknown portal is reported as SSO-enabled.
        assertTrue(cred.isSSOEnabled("NoSuchPortal"));
    }
}

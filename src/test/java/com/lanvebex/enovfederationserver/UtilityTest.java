/*
 * Exercises four utility classes. XSLTransform's main is run with argument lists through the Mains
 * helper, and its printed output is checked. DOM is checked for XPath and tag lookups, indented
 * text and parsing from several threads at once. FFLogWriter is checked for its stamped line
 * format, in a file and on the console. LoadProperties is checked for each way of selecting keys,
 * and for a missing resource.
 */
package com.lanvebex.enovfederationserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvebex.enovfederationserver.util.DOM;
import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovfederationserver.util.LoadProperties;

import java.io.File;
import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * XSLTransform, DOM, FFLogWriter and LoadProperties.
 */
public class UtilityTest {

    @Test
    public void xslTransformMainRunsAStylesheetWithParameters() throws Exception {
        File xsl = Mains.write(".xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"text\"/><xsl:param name=\"who\"/>"
            + "<xsl:template match=\"/\"><xsl:value-of select=\"concat(/a/@b, ' ', $who)\"/></xsl:template></xsl:stylesheet>");
        File xml = Mains.write(".xml", "<a b=\"hello\"/>");
        // The third argument is split at its first "=", so the parameter who receives "x=y".
        String out = Mains.run(XSLTransform.class, new String[] {xsl.getPath(), xml.getPath(), "who=x=y"});
        assertTrue(out, out.endsWith("Output = hello x=y"));

        // An argument without "=" makes main print its usage text.
        out = Mains.run(XSLTransform.class, new String[] {xsl.getPath(), xml.getPath(), "noequals"});
        assertTrue(out, out.indexOf("usage: java XSLTransform") > 0);

        // one argument: a stylesheet by resource name, falling back to xslt/
        out = Mains.run(XSLTransform.class, new String[] {"/any/dir/FFRequest2SQL.xsl"});
        assertTrue(out, out.indexOf("code:\n<?xml") > 0 && out.indexOf("<xsl:stylesheet") > 0);

        // No stylesheet has been set, so doXSLT returns null.
        XSLTransform unset = new XSLTransform();
        unset.setXSLInput("<x/>");
        assertNull(unset.doXSLT());
    }

    @Test
    public void domFindsElementsAndIndentsText() throws Exception {
        Element root = DOM.toDOM("<a><b id=\"1\"/><c><b id=\"2\"/></c></a>").getDocumentElement();
        assertEquals("2", DOM.getElementByXPath(root, "//b[@id='2']").getAttribute("id"));
        // The XPath //b finds both b elements, but getElementsByTag finds only the direct child b,
        // so it counts 1.
        assertEquals(2, DOM.getElementsByXPath(root, "//b").size());
        assertEquals(1, DOM.getElementsByTag(root, "b").size());
        assertEquals("c", DOM.getElementByTag(root, "c").getTagName());
        assertNull(DOM.getElementByTag(root, "x"));
        assertNull(DOM.getElementByXPath(root, "d"));

        String text = DOM.toText(DOM.toDOM("<a><b/></a>").getDocumentElement());
        // toText starts with the XML declaration and indents by two spaces per level, with the
        // root already at two.
        assertTrue(text, text.endsWith("?>\n  <a>\n    <b/>\n  </a>"));

        // threads parsing at once each get their own document
        final Vector wrong = new Vector();
        // Four threads parse 200 documents each and record any wrong id or exception in wrong.
        // Vector's methods are synchronized, so the threads can add to it concurrently.
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            final String id = "" + t;
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 200; i++) {
                        try {
                            if (!id.equals(DOM.toDOM("<a id=\"" + id + "\"><b/></a>").getDocumentElement().getAttribute("id")))
                                wrong.addElement(id);
                        } catch (Exception e) {
                            wrong.addElement(e);
                        }
                    }
                }
            };
            threads[t].start();
        }
        // Joining every thread first ensures all results are recorded before the count is checked.
        for (int t = 0; t < threads.length; t++)
            threads[t].join();
        assertEquals(0, wrong.size());
    }

    @Test
    public void logWriterAppendsStampedLines() throws Exception {
        // Each new FFLogWriter on the same path appends, so the three writes land in order in one
        // file.
        File log = File.createTempFile("fftest", ".log");
        log.deleteOnExit();
        new FFLogWriter(log.getPath()).println("first");
        new FFLogWriter(log.getPath()).println(new IllegalStateException("boom"));
        new FFLogWriter(log.getPath()).println("last");
        List lines = Files.readAllLines(log.toPath());
        // The stamp is year/month/day-hours:minutes:seconds.millis, followed by the separator #:#
        // and then the message.
        String stamp = "\\d{4}/\\d{2}/\\d{2}-\\d{2}:\\d{2}:\\d{2}\\.\\d{3}#:#";
        assertTrue((String) lines.get(0), ((String) lines.get(0)).matches(stamp + "first"));
        // A throwable is printed without a stamp: its toString on one line, then its stack frames.
        assertEquals("java.lang.IllegalStateException: boom", lines.get(1));
        assertTrue(((String) lines.get(2)).startsWith("\tat "));
        assertTrue(((String) lines.get(lines.size() - 1)).matches(stamp + "last"));

        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // An empty path sends the line to System.out, so System.out is swapped for a buffer and
        // restored in finally.
        System.setOut(new PrintStream(buffer, true));
        try {
            new FFLogWriter("").println("console");
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString(), buffer.toString().trim().matches(stamp + "console"));
    }

    @Test
    public void loadPropertiesFormsAndMissingResource() {
        String file = "loadprops.properties";
        // The assertions expect the resource to give alpha=one and beta=two.
        assertEquals("one", LoadProperties.loadProperties(getClass(), file).get("alpha"));

        Hashtable asked = new Hashtable();
        asked.put("alpha", "ignored");
        asked.put("gamma", "ignored");
        // With a Hashtable, only its keys are returned and the values passed in are ignored. A key
        // absent from the file maps to "".
        Hashtable got = LoadProperties.loadProperties(getClass(), file, asked);
        assertEquals("one", got.get("alpha"));
        assertEquals("", got.get("gamma"));
        assertEquals(2, got.size());

        Vector names = new Vector();
        names.addElement("beta");
        assertEquals("two", LoadProperties.loadProperties(getClass(), file, names).get("beta"));
        // An empty selection yields an empty table.
        assertTrue(LoadProperties.loadProperties(getClass(), file, new Vector()).isEmpty());
        assertEquals("two", LoadProperties.loadProperties(getClass(), file, "beta").get("beta"));
        assertEquals("one", LoadProperties.getProperty(getClass(), file, "alpha"));
        // getProperty returns null for an absent key, where the selecting forms give "".
        assertNull(LoadProperties.getProperty(getClass(), file, "gamma"));

        String missing = "nowhere.properties";
        // For a missing resource the plain load is empty, the selecting forms give "" for each
        // asked key, and getProperty gives null.
        assertTrue(LoadProperties.loadProperties(getClass(), missing).isEmpty());
        assertEquals("", LoadProperties.loadProperties(getClass(), missing, names).get("beta"));
        assertEquals("", LoadProperties.loadProperties(getClass(), missing, "beta").get("beta"));
        assertNull(LoadProperties.getProperty(getClass(), missing, "beta"));
    }
}

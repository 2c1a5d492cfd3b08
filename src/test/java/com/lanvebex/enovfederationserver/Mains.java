/*
 * Runs a class's static main through reflection with System.out redirected to a UTF-8 buffer,
 * returning what it printed. The other helper writes text to a temp file that is deleted when the
 * JVM exits.
 */
package com.lanvebex.enovfederationserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Test helpers: runs a class's main as a user would and gives what it printed; writes files.
 */
public class Mains {

    public static String run(Class main, String[] args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            main.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {args});
        } finally {
            // Restored in finally so later output goes to the real stream even when main throws.
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    public static File write(String name, String text) throws IOException {
        // name becomes the temp file's suffix, such as ".xml".
        File file = File.createTempFile("fftest", name);
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }
}

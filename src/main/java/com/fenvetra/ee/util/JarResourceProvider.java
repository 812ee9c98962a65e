package com.fenvetra.ee.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/** Reads resources out of the jar files added to it, in the order they were added. */
public class JarResourceProvider {
    private final List<String> entries = new ArrayList<String>();

    public void addClassPathEntry(final String jarPath) {
        entries.add(jarPath);
    }

    /** The bytes of the first resource of that name, or null if no jar has it or none can be read. */
    public byte[] readBytes(final String resourceName) {
        // Each jar is opened and closed within one lookup, so no file handle stays open between
        // calls.
        for (final String path : entries) {
            JarFile jar = null;
            try {
                // A missing or corrupt jar throws IOException here, and the search moves on to the
                // next path.
                jar = new JarFile(path);
                final ZipEntry entry = jar.getEntry(resourceName);
                if (entry != null) {
                    final InputStream in = jar.getInputStream(entry);
                    try {
                        final ByteArrayOutputStream out = new ByteArrayOutputStream();
                        StreamUtil.copy(in, out);
                        // Returning inside try still runs both finally blocks: the entry stream
                        // closes first, then the jar.
                        return out.toByteArray();
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException e) {
                // unreadable entry: try the next one
            } finally {
                if (jar != null) {
                    try {
                        jar.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        return null;
    }
}

/*
 * Builds small jars in a temporary directory and checks that JarResourceLoader.findResource
 * searches a list of jar URLs in order, passing over a jar that does not exist and a jar without
 * the entry, returns null when no jar has it, and leaves no file descriptor open on the jars
 * afterwards.
 */
package com.fenvetra.ee.agent.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JarResourceLoaderTest {

    @TempDir
    File dir;

    /**
     * Writes one entry with the given UTF-8 content and returns the jar's file URL; the stream is
     * closed first so the jar is complete before anything reads it.
     */
    private URL jarWith(String name, String entry, String content) throws Exception {
        File jar = new File(dir, name);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry(entry));
        out.write(content.getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        return jar.toURI().toURL();
    }

    @Test
    void findsTheResourceInTheFirstJarThatHasIt() throws Exception {
        // This file is never created, so the loader has to skip it without failing.
        URL missing = new File(dir, "absent.jar").toURI().toURL();
        URL other = jarWith("other.jar", "other.txt", "no");
        URL wanted = jarWith("wanted.jar", "templates/T.class", "bytes");

        InputStream in = JarResourceLoader.findResource("templates/T.class", Arrays.asList(missing, other, wanted), null);
        // Sixteen bytes hold the five-byte "bytes"; the test expects one read to return all of
        // them.
        byte[] buffer = new byte[16];
        int length = in.read(buffer);
        in.close();
        assertEquals("bytes", new String(buffer, 0, length, "UTF-8"));
        assertNull(JarResourceLoader.findResource("none", Arrays.asList(other), null));
        // Once the stream is closed and the lookup for "none" has failed, no descriptor may still
        // point at either jar.
        assertEquals(0, openDescriptorsOf(wanted, other));
    }

    /** How many of this process's open file descriptors point at the given jars. */
    private static long openDescriptorsOf(URL... jars) throws Exception {
        // Real paths, because the /proc/self/fd links point at resolved files while the temp
        // directory path may go through symlinks.
        Set<Path> paths = new HashSet<Path>();
        for (URL jar : jars) {
            paths.add(Paths.get(jar.toURI()).toRealPath());
        }
        // /proc/self/fd lists the process's open descriptors as symbolic links, so this check
        // works only on Linux.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return paths.contains(Files.readSymbolicLink(fd));
                } catch (Exception gone) {
                    // A descriptor can close between listing and reading, as the listing's own
                    // descriptor may; it is then counted as not pointing at the jars.
                    return false;
                }
            }).count();
        }
    }
}

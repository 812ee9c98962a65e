/*
 * Returns the raw bytes of the class file for a given Class through one shared instance. A class
 * with a class loader is read only as a resource of that loader. A class with no loader is
 * searched for in a path list read once from a system property at construction. Files in that list
 * go to a JarClassSource and directories to a DirectoryClassSource. The result is null when
 * nothing is found or reading through the loader fails.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Locates and reads the bytes of class files.
 * 
 */

public class ClassBytecodeSource {

    private static final Logger logger;
    static {
        logger = Logger.getLogger(decode(prepare("")));
    }

    private String[] classpathEntries = new String[0];

    private static final String messages[] = { // 0
            decode(prepare("")),
            // 1
            decode(prepare("")),
            // 2
            decode(prepare("")),
            // 3
            decode(prepare("")),
            // 4
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),

    };

    private static final ClassBytecodeSource INSTANCE;

    private static final JarClassSource fileLoader;
    private static final DirectoryClassSource directoryLoader;

    static {
        // Static initializers run in textual order, so the logger and messages are already set
        // when this constructor uses them. fileLoader and directoryLoader are assigned only
        // afterwards, which the constructor does not depend on.
        INSTANCE = new ClassBytecodeSource();
        fileLoader = new JarClassSource();
        directoryLoader = new DirectoryClassSource();
    }

    private ClassBytecodeSource() {
        logger.info(messages[7] + (messages[5].length() == 0 ? null : System.getProperty(messages[5])));
        // The value of the property named by messages[5] is split on the value of the property
        // named by messages[6], used as a regular expression. If messages[5] is empty, the list
        // stays empty and classes without a loader are never found.
        classpathEntries = messages[5].length() == 0 ? new String[0] : System.getProperty(messages[5]).split(System.getProperty(messages[6]));
    }

    public static ClassBytecodeSource getInstance() {
        return INSTANCE;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, so a 2500-byte class takes
     * reads of 1024, 1024 and 452 bytes. The stream is closed here, so callers must not use it
     * afterwards.
     */
    private static byte[] readStream(InputStream __stream) throws IOException {
        ByteArrayOutputStream outClass = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = __stream.read(buffer)) != -1) {
            outClass.write(buffer, 0, len);
        }
        __stream.close();
        return outClass.toByteArray();
    }

    /**
     * Reads the bytecode of a class through its class loader or, for classes without a
     * class loader, from the class path entries.
     * 
     * @param clazz
     * @return byte[] the class bytes, or null if they were not found
     */
    public byte[] findClassBytes(Class clazz) {

        ClassLoader loader = clazz.getClassLoader();
        byte[] result = null;
        // The resource path is the type descriptor from AsmTypeFactory followed by the suffix in
        // messages[4]. The same path is used for the loader lookup and for every path entry.
        String pathURI = AsmTypeFactory.getInstance().getTypeDescriptor(clazz) + messages[4];
        // classes with a class loader are read only through that loader
        if (loader != null) {
            try {
                logger.info(messages[1] + clazz.getName() + messages[3]);

                InputStream in = clazz.getClassLoader().getResourceAsStream(pathURI);
                if (in == null) {
                    logger.info(messages[2] + pathURI);
                    return result;
                }

                return readStream(in);

            } catch (Exception e) {
                logger.warn(messages[0], e);
                return null;
            }
        }
        // Reached only when getClassLoader returned null. Entries are tried in order and the first
        // non-null result wins. Entries that are neither an existing file nor a directory are
        // skipped.
        for (String cp : classpathEntries) {
            File path = new File(cp);
            ResourceLoader loaderFacade = null;
            if (path.isFile() && path.exists()) {
                loaderFacade = fileLoader;
            } else if (path.isDirectory()) {
                loaderFacade = directoryLoader;
            }
            if (loaderFacade != null) {
                result = loaderFacade.loadBytes(pathURI, path);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    static Logger getLogger() {
        return logger;
    }

    static byte[] readStreamBytes(InputStream __stream) throws IOException {
        return readStream(__stream);
    }

    // Decodes the masked string constants of this class.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 5;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}

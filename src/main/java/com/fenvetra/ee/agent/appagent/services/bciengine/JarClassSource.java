/*
 * Reads one named entry out of a jar or zip archive. The archive is opened, its entries are walked
 * in order until a name equals the requested one exactly, and that entry's stream is read fully
 * through ClassBytecodeSource. Null is returned when no entry matches or when opening or reading
 * fails, and the archive is closed in every case.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read class data from a jar file
 */
class JarClassSource extends ResourceLoader {

    private static final String[] decoded = {
            xorToString("".toCharArray()),
            xorToString("".toCharArray()),
            xorToString("".toCharArray()),
            xorToString("".toCharArray())
    };
    /**
     * Reads from a .jar file
     */
    @Override
    public byte[] loadBytes(String classToRead, File jar) {
        int flag = AgentFlags.setting57;

        ZipFile zf = null;
        try {
            zf = new ZipFile(jar);
            for(Enumeration e = zf.entries(); e.hasMoreElements();) {
                ZipEntry z = (ZipEntry) e.nextElement();
                // The name must match the archive's own entry form, such as com/x/Y.class with
                // forward slashes, because no conversion is done.
                if(z.getName().equals(classToRead)) {
                    ClassBytecodeSource.getLogger().info(decoded[2] + classToRead + decoded[1] + jar + "");
                    // The bytes are read fully before finally closes the archive, so the entry
                    // stream is still open at this point.
                    return ClassBytecodeSource.readStreamBytes(zf.getInputStream(z));
                }
                if (flag != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            // A null jar makes the ZipFile constructor throw, so the log uses a fixed text here in
            // place of a path.
            String filename = jar == null ? decoded[3] : jar.getAbsolutePath();
            ClassBytecodeSource.getLogger().error(decoded[0] + filename, e);
        } finally {
            try {
                // zf stays null when the constructor throws, which is why it is checked before
                // closing.
                if (zf != null) {
                    zf.close();
                }
            } catch (Exception f) {
                //Nothing to do here
            }
        }
        return null;
    }

    // Decodes a string constant.
    private static String xorToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            char key;
            switch (i % 5) {
                case 0: key = 0x6f; break;
                case 1: key = 0x19; break;
                case 2: key = 0x64; break;
                case 3: key = 0x70; break;
                default: key = 0x0d; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}

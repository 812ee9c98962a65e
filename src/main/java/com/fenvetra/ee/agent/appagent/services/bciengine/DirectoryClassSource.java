/*
 * Loads the bytes of a class file from a directory. The requested name is appended to the
 * directory's absolute path, and if that file exists its whole content is logged and read through
 * the shared ClassBytecodeSource helpers.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.io.File;
import java.io.FileInputStream;

/**
 * Class loading via a directory
 */
class DirectoryClassSource extends ResourceLoader {

    private static final String[] decoded = {
            xorToString("".toCharArray()),
            xorToString("".toCharArray()),
            xorToString("".toCharArray())
    };
    /**
     * Read from a directory
     */
    @Override
    public byte[] loadBytes(String classToRead, File directory) {
        // A null directory, a missing file and a failed read all return null, so callers cannot
        // tell these cases apart.
        if(directory == null) return null;
        // classToRead is treated as a relative path: directory /app/classes with a/B.class gives
        // /app/classes/a/B.class.
        File c = new File(directory.getAbsolutePath() + File.separator + classToRead);
        if(c.exists()) {
            try {
                ClassBytecodeSource.getLogger().info(decoded[1] + classToRead + decoded[2] + directory + "");
                return ClassBytecodeSource.readStreamBytes(new FileInputStream(c));
            } catch (Exception e) {
                ClassBytecodeSource.getLogger().error(decoded[0] + directory.getAbsolutePath(), e);
                return null;
            }
        } else {
            return null;
        }
    }

    // Decodes a string constant.
    private static String xorToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            char key;
            switch (i % 5) {
                case 0: key = 0x26; break;
                case 1: key = 0x2f; break;
                case 2: key = 0x51; break;
                case 3: key = 0x26; break;
                default: key = 0x73; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}

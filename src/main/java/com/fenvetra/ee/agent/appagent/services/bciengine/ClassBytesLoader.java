/*
 * Finds the raw bytes of a class by scanning the entries of a class path read from a system
 * property, opening each matching entry with a JarResourceProvider and reading the class's
 * resource path, and keeps results in a static cache shared by all instances. findClassBytes
 * checks the cache first, then calls readFromClassPath; any Throwable from the search is printed
 * and treated as not found. The property key, the entry suffix, the resource suffix and the log
 * text all come from decodedStrings, which the static initializer fills before any instance method
 * can run.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.JarResourceProvider;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class ClassBytesLoader
{

    /**
     * Static, so every ClassBytesLoader instance reads and fills the same cache; ConcurrentHashMap
     * lets concurrent findClassBytes calls share it, and clear() empties it for all of them.
     */
    private static Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

    private static final String[] decodedStrings;

    static
    {
        decodedStrings = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Strings are stored XOR-masked with a five-character key.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // XOR with the same key is its own inverse, so running decode on a decoded string gives
        // back the encoded one; for example, the character at index 7 uses key 86 because 7 % 5 is
        // 2.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public byte[] findClassBytes(String className)
    {
        // A hit returns the stored array itself, so callers share one array per cached class.
        byte[] res = cache.get(className);
        if (res != null)
        {
            return res;
        }

        // Catching Throwable means a failure while reading an entry ends the whole search with a
        // printed trace and a null result, instead of propagating.
        try
        {
            res = readFromClassPath(className);
        } catch (Throwable e)
        {
            e.printStackTrace();
        }

        if (res != null)
        {
            cache.put(className.replace('/', '.'), res);
            return res;
        }

        return null;
    }


    private byte[] readFromClassPath(String className) throws Throwable
    {
        String classpath = System.getProperty(decodedStrings[4]);
        // If the property is unset, classpath is null and the tokenizer throws a
        // NullPointerException, which findClassBytes catches and turns into null.
        StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
        while (st.hasMoreTokens())
        {
            String cp = st.nextToken();
            // Only entries ending in this suffix are opened; all others are skipped.
            if (cp.endsWith(decodedStrings[3]))
            {
                System.out.println(decodedStrings[6] + cp + decodedStrings[5] + className.replace('.', '/') + decodedStrings[1]);

                // A new provider holding just this one entry confines each lookup to a single
                // entry, so the first entry in class path order that yields bytes wins.
                JarResourceProvider prov = new JarResourceProvider();
                prov.addClassPathEntry(cp);

                // Dots become slashes to form a resource path, so "a.b.C" is looked up as "a/b/C"
                // followed by the suffix in decodedStrings[1].
                byte[] content = prov.readBytes(className.replace('.', '/') + decodedStrings[1]);

                System.out.println(decodedStrings[0] + content);

                if (content != null)
                {
                    System.out.println(decodedStrings[2] + content);
                    return content;
                }
            }

        }
        return null;
    }

    public void clear()
    {
        cache.clear();
    }
}

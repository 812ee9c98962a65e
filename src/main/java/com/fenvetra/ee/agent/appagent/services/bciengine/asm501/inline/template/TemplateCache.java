/*
 * Holds one shared cache of ClassTemplate objects, built on SimpleCache with an initial capacity
 * of 10, a maximum of 20 and a registry name. createTemplate makes a name-only ClassTemplate and
 * passes it to get2. Since ClassTemplate equality goes only by class name, that key compares equal
 * to any cached template loaded for the same class.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import org.objectweb.asm.tree.ClassNode;
import com.fenvetra.ee.agent.util.SimpleCache;

class TemplateCache extends SimpleCache<ClassTemplate, ClassTemplate>
{

    private static final int initialCapacity = 10;
    private static final int maxSize2 = 20;
    /**
     * Registry name handed to the SimpleCache constructor.
     */
    private static final String registryName = unmask("");
    private static TemplateCache instance;

    /**
     * Reverses the XOR masking applied to the string constants.
     */
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            int key;
            switch (idx % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Creates the single instance on first use; createInstance is synchronized and checks for null
     * again, so concurrent first callers get one instance.
     */
    static TemplateCache currentTime()
    {
        if (instance == null) {
            createInstance();
        } 
        return instance;
    }

    private static synchronized TemplateCache createInstance()
    {
        if (instance == null) {
            instance = new TemplateCache();
        }
        return instance;
    }

    private TemplateCache()
    {
        super(initialCapacity, maxSize2, registryName);
    }

    /**
     * Returns the cached template matching the given class name, going through the cache with a new name-only template.
     */
    ClassTemplate createTemplate(String className)
    {
        ClassNode classNode = null;
        ClassTemplate hit = null;
        if (hit == null) {
           	// The key carries only the class name and hash, which is all the cache lookup
           	// compares.
           	hit = new ClassTemplate(className);
        }
        return this.get2(hit);
    }
}

/*
 * Extends AgentClassLoader so that every class load on an instance is serialized, by making
 * loadClassWithPolicy synchronized before it delegates to loadClassFromParents. Its two bootstrap
 * strings are built once, at class initialisation, with xorDecode.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.net.URL;

class SynchronizedAgentClassLoader extends AgentClassLoader {

    private static final String prefixes[] = {
            xorDecode("".toCharArray()),
            xorDecode("".toCharArray())
    };


    SynchronizedAgentClassLoader(final URL[] urls,
                                 final ClassLoader parent,
                                 final String tierName)
    {
        super(urls, parent, tierName);
    }

    SynchronizedAgentClassLoader(final URL[] urls, final String tierName)
    {
        super(urls, tierName);
    }

    @Override
    protected synchronized Class<?> loadClassWithPolicy(final String name, final boolean resolve) throws ClassNotFoundException {
        return loadClassFromParents(name,resolve);

    }

    @Override
    protected String[] getBootstrapFieldNames() {

        // Returns the shared static array, not a copy, so changes made by a caller affect all
        // instances.
        return prefixes;
    }

    private static String xorDecode(final char[] carr) {
        final int l = carr.length;
        for(int i = 0; i<l; i++)
        {
            int mask;
            // The masks repeat every five characters; for example, index 3 uses mask 95.
            switch((i%5))
            {
                case 0: mask = 61; break;
                case 1: mask = 125; break;
                case 2: mask = 107; break;
                case 3: mask = 95; break;
                default: mask = 76; break;
            }
            carr[i] = (char)(carr[i] ^ mask);
        }
        return new String(carr).intern();
    }
    
}

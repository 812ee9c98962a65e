/*
 * Extends AgentClassLoader so that, before delegating to loadClassFromParents, it looks up the
 * already-loaded class through a ClassLoader method named by messages[3] and uses that result as
 * the lock for the parent load. The Method object is looked up and made accessible on first use
 * and then cached in a field. Any failure during that lookup is logged to bootLogger and rethrown
 * as ClassNotFoundException. The message strings and the prefix strings are built once in the
 * static initializer with toXorKeyChars and xorDecode.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.lang.reflect.Method;
import java.net.URL;

public class ReflectiveAgentClassLoader extends AgentClassLoader {

    /**
     * Entries 0 and 2 wrap the class name in the ClassNotFoundException text, entries 1 and 4
     * build the warning text, and entry 3 names the reflected ClassLoader method.
     */
    private static final String[] messages;

    private static final String[] excludedPrefixes ;

    static {
        messages = new String[]  {
                xorDecode(toXorKeyChars("")),
                xorDecode(toXorKeyChars("")),
                xorDecode(toXorKeyChars("")),
                xorDecode(toXorKeyChars("")),
                xorDecode(toXorKeyChars(""))

        };

        excludedPrefixes = new String[] {xorDecode(toXorKeyChars( ""))};
    }

    /**
     * Set on the first successful lookup; the check-then-set is not synchronized, so concurrent
     * first calls may each perform the lookup.
     */
    private Method findLoadedClassMethod;

    ReflectiveAgentClassLoader(final URL[] urls,
                               final ClassLoader parent,
                               final String tierName)
    {
        super(urls, parent, tierName);
    }

    ReflectiveAgentClassLoader(final URL[] urls, final String tierName)
    {
        super(urls, tierName);
    }

    @Override
    protected Class<?> loadClassWithPolicy(final String name, final boolean resolve) throws ClassNotFoundException {
                Object objLoaded = null;
                // The monitor is the object that loadFromParent returns for this name, so the
                // parent load runs while holding that object's lock.
                synchronized (loadFromParent(name)) {
                    objLoaded = loadClassFromParents(name,resolve);
                }
                return (Class<?>)objLoaded;
    }


    private Object loadFromParent(String name) throws ClassNotFoundException
    {
        try
        {
            if (findLoadedClassMethod == null)
            {
                final Method declaredMethod =
                        ClassLoader.class.getDeclaredMethod(messages[3], String.class);
                declaredMethod.setAccessible(true);
                findLoadedClassMethod = declaredMethod;
            }
            // Invoked on this loader instance, with the requested class name as the only argument.
            return findLoadedClassMethod.invoke(this, name);


        }
        catch (Throwable e)
        {
            // Catching Throwable sends lookup failures, access errors and exceptions thrown by the
            // target method into the same ClassNotFoundException, with the original kept as its
            // cause.
            final String errMsg = messages[1]+e.toString()+messages[4]+name;
            bootLogger.warn(errMsg, e);
            throw new ClassNotFoundException(messages[0]+name+messages[2], e);
        }
    }


    @Override
    protected String[] getBootstrapFieldNames() {

        // Returns the shared static array itself, so a caller that modifies it changes the result
        // for every instance.
        return excludedPrefixes;
    }

    private static char[] toXorKeyChars(final String x) {
        final char[] carr = x.toCharArray();
        // Applies the same rule as elsewhere: only a one-character string has its character XORed
        // here, with 90.
        if(carr.length != 1) return carr;
        carr[0] = (char)(carr[0] ^ 90);
        return carr;
    }

    private static String xorDecode(final char[] carr) {
        final int l = carr.length;
        for(int i = 0; i<l; i++)
        {
            int mask;
            // The masks cycle with period five; for example, index 5 gives 5 % 5 = 0 and uses mask
            // 93.
            switch((i%5))
            {
                case 0: mask = 93; break;
                case 1: mask = 72; break;
                case 2: mask = 21; break;
                case 3: mask = 127; break;
                default: mask = 90; break;
            }
            carr[i] = (char)(carr[i] ^ mask);
        }
        return new String(carr).intern();
    }
}

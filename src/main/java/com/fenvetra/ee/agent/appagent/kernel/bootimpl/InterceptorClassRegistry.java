/*
 * Keeps process-wide static maps of interceptors. Classes and live instances are keyed by
 * interceptor id, and name, description and priority are keyed by class name. registerInterceptor
 * and bindClass both fill the id maps and then call initInterceptorMetadata, which reads metadata
 * by creating a throwaway instance the first time a class name is seen. The getters only read
 * those caches. interceptorClassNames runs the other way, from an interceptor name back to its
 * class name. When metadata cannot be read, the class name stands in for the name and description,
 * and the priority is 0.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInterceptorClassRegistry;
import org.apache.log4j.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class InterceptorClassRegistry implements IInterceptorClassRegistry
{
    /**
     * All maps are static, so every registry instance shares them; ConcurrentHashMap allows
     * registration and lookup from many threads at once.
     */
    private static final ConcurrentHashMap<String, Class<? extends AMethodInterceptor>> interceptorClasses =
            new ConcurrentHashMap<String, Class<? extends AMethodInterceptor>>();

    private static final ConcurrentHashMap<String, AMethodInterceptor> interceptorInstances =
                    new ConcurrentHashMap<String, AMethodInterceptor>();

    /**
     * Sized for 128 entries up front to limit resizing as interceptors load.
     */
    private static final ConcurrentHashMap<String, String> interceptorNames =
            new ConcurrentHashMap<String, String>(128);
    private static final ConcurrentHashMap<String, String> interceptorDescriptions =
            new ConcurrentHashMap<String, String>(128);
    private static final ConcurrentHashMap<String, Integer> interceptorPriorities =
            new ConcurrentHashMap<String, Integer>(128);

    private static final ConcurrentHashMap<String, String> interceptorClassNames =
            new ConcurrentHashMap<String, String>(128);

    /**
     * Replaces any earlier class and instance under the same id. Metadata comes from a separate
     * instance, not from the one passed in.
     */
    public static final void registerInterceptor(String interceptorId, AMethodInterceptor interceptorInstance) {
        interceptorInstances.put(interceptorId, interceptorInstance);
        interceptorClasses.put(interceptorId, interceptorInstance.getClass());
        initInterceptorMetadata(interceptorInstance.getClass());
    }

    /**
     * Binds only the class. getInterceptorInstance for this id still returns any instance
     * registered earlier, or null.
     */
    public final void bindClass(String interceptorId, Class<? extends AMethodInterceptor> interceptorClass)
    {
        interceptorClasses.put(interceptorId, interceptorClass);
        initInterceptorMetadata(interceptorClass);
    }

    public static final Class<? extends AMethodInterceptor> getInterceptorClass(String interceptorId)
    {
        return interceptorClasses.get(interceptorId);
    }

    public static final AMethodInterceptor getInterceptorInstance(String interceptorId)
    {
        return interceptorInstances.get(interceptorId);
    }

    static Logger logger =
            Logger.getLogger(decodeString(stringToChars("")));

    /**
     * The cache is checked only through the name; once a class name has a name entry, later calls
     * do nothing.
     */
    protected static final void initInterceptorMetadata(Class<? extends AMethodInterceptor> interceptorClass) {
        String name = interceptorNames.get(interceptorClass.getName());
        String desc = interceptorDescriptions.get(interceptorClass.getName());
        if (name == null) {
            try {
                // newInstance needs an accessible no-argument constructor. Its failure, or an
                // exception from getName, getDescription or getPriority, goes to the fallback
                // below.
                AMethodInterceptor metaInterceptor = interceptorClass.newInstance();
                name = metaInterceptor.getName();
                desc = metaInterceptor.getDescription();
                // A missing description falls back to the interceptor name.
                if (desc == null) {
                    desc = name;
                }
                int priority = metaInterceptor.getPriority();

                // ConcurrentHashMap rejects null, so a null name from getName throws here and the
                // class ends up in the fallback branch.
                interceptorNames.put(interceptorClass.getName(), name);
                interceptorDescriptions.put(interceptorClass.getName(), desc);
                // Two classes reporting the same name share this key, and the later class
                // registered wins.
                interceptorClassNames.put(name, interceptorClass.getName());
                interceptorPriorities.put(interceptorClass.getName(), priority);
            } catch (Throwable t) {
                // Failures go to System.out with a full stack trace, not to the logger.
                System.out.println(decodedStrings[1] + interceptorClass.getName() + decodedStrings[0] + t);
                t.printStackTrace(System.out);

                String id = interceptorClass.getName();

                interceptorNames.put(id, id);
                interceptorDescriptions.put(id, id);

                // In the fallback, the reverse map is keyed by class name, matching the name
                // stored above.
                interceptorClassNames.put(id, id);

                interceptorPriorities.put(interceptorClass.getName(), 0);
            }
        }
    }

    protected final void removeInterceptorMetadata(Class<? extends AMethodInterceptor> interceptorClass, AMethodInterceptor interceptor)
    {
        interceptorNames.remove(interceptorClass.getName());
        interceptorDescriptions.remove(interceptorClass.getName());
        interceptorClassNames.remove(interceptor.getName());
        interceptorPriorities.remove(interceptorClass.getName());
    }

    public final String getInterceptorName(Class<? extends AMethodInterceptor> interceptorClass) {
        return interceptorNames.get(interceptorClass.getName());
    }

    public final String getInterceptorDescription(Class<? extends AMethodInterceptor> interceptorClass) {
        return interceptorDescriptions.get(interceptorClass.getName());
    }

    public final int getInterceptorPriority(Class<? extends AMethodInterceptor> interceptorClass) {
        Integer priority = interceptorPriorities.get(interceptorClass.getName());
        // Classes with no cached priority report 0, the same value the fallback stores.
        return (priority == null) ? 0 : priority.intValue();
    }

    public final String getInterceptorClassName(String interceptorName)
    {
        return interceptorClassNames.get(interceptorName);
    }

    private static final String[] decodedStrings = { decodeString(stringToChars("")),
                                                     decodeString(stringToChars(""))};

    /**
     * Only a one-character string has its char XORed with 124 before decodeString; longer strings
     * pass through unchanged.
     */
    private static char[] stringToChars(String s)
    {
        char[] sChs = s.toCharArray();
        if (sChs.length == 1) {
            sChs[0] = (char)(sChs[0] ^ 124);
        }
        return sChs;
    }

    private static String decodeString(char[] stringChars)
    {
        // Overwrites the array in place, XORing each char with a key chosen by its index modulo 5,
        // then interns the string.
        for (int i = 0; i < stringChars.length; i++) {
            stringChars[i] = (char)(stringChars[i] ^ (i % 5 == 4 ? '|' :
                                                      i % 5 == 3 ? 'i' :
                                                      i % 5 == 2 ? 'B' :
                                                      i % 5 == 1 ? 26 :
                                                      i % 5 == 0 ? 28 : 71));
        }
       return new String(stringChars).intern();
    }
}

/*
 * Wraps a class being examined, either as a loaded Class with optional bytes or as a name, byte
 * array and loader. At construction it picks the ValueProvider that rules query through
 * getInstrumenter. Each constructor ends by calling resolveInstrumenter. That method may ask the
 * InstrumentationService's BciEngineHook for a ClassDescriptor and turn it into a provider.
 * Otherwise it falls back to a shared NoOpInstrumenter and logs a warning.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassDescriptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

public class ClassContext2 {

    private static final Logger logger = Logger.getLogger(decodeString(toDecodeChars("")));
    /**
     * Static, so it is shared by all instances; each construction that reaches the hook lookup
     * overwrites it with the hook it just obtained.
     */
    private static volatile BciEngineHook transformerFactory;

    private static final String warningFormat = decodeString(toDecodeChars(""));

    private Class<?> clazz;
    private String className;

    private byte[] classBytes;
    private ClassLoader classLoader;
    /**
     * Always true for the name-and-bytes constructor; for the Class constructors it is whatever
     * the caller passes, even when classBytes is null.
     */
    private final boolean hasClassBytes;

    private final InstrumentationService instrumentationProvider;

    private ValueProvider instrumenter;
    /**
     * A single shared fallback, used when neither the reflective path nor the hook path yields a
     * provider.
     */
    private static final ValueProvider defaultInstrumenter = new NoOpInstrumenter();

    public ClassContext2(Class<?> clazz, boolean hasClassBytes, InstrumentationService instrumentationProvider) {
        this(clazz, hasClassBytes, null, instrumentationProvider);
    }

    public ClassContext2(Class<?> clazz, boolean hasClassBytes, byte[] classBytes,
                         InstrumentationService instrumentationProvider) {
        this.clazz = clazz;
        this.hasClassBytes = hasClassBytes;
        this.classBytes = classBytes;
        this.instrumentationProvider = instrumentationProvider;
        resolveInstrumenter();

    }

    public ClassContext2(String className, byte[] classData, ClassLoader loader, InstrumentationService instrumentationProvider) {
        this.className = className;
        this.classBytes = classData;
        this.classLoader = loader;
        this.hasClassBytes = true;
        this.instrumentationProvider = instrumentationProvider;
        resolveInstrumenter();
    }

    private void resolveInstrumenter() {
        int level = AgentFlags.level;
        // A loaded class, or a context with no bytes, first gets a reflective
        // ClassInstrumenterImpl; when AgentFlags.level is 0 that choice is final and the hook is
        // not consulted.
        if (clazz != null || !hasClassBytes) {
            instrumenter = new ClassInstrumenterImpl(clazz);
            if (level == 0) {
                return;
            }
        }
        // Reached for contexts that have bytes but no Class, or for any context when level is
        // nonzero; a null hook leaves the current instrumenter in place.
        BciEngineHook hook = transformerFactory = instrumentationProvider.getAgentContext();
        if (hook != null) {
            ClassDescriptor pd = null;

            if (clazz != null) {
                pd = hook.transformClass(clazz, classBytes);

                if (level != 0) {
                    // The byte-based result replaces the Class-based one and uses className and
                    // classLoader, which stay null for the Class constructors.
                    pd = hook.transformClassBytes(className, classBytes, classLoader);
                }
            } else {
                pd = hook.transformClassBytes(className, classBytes, classLoader);
            }

            if (pd != null) {
                instrumenter = BciEngineFactory.createValueProvider(pd);
            }
        }

        // Only a context with bytes and no Class can get here without an instrumenter, because the
        // reflective branch always assigns one first.
        if (instrumenter == null) {
            String className = this.className != null ? this.className : clazz.getName();
            logger.warn(String.format(warningFormat, className));
            instrumenter = defaultInstrumenter;
        }
    }

    public ValueProvider getInstrumenter() {
        return instrumenter;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    /**
     * A single-character input gets an extra XOR before decodeString sees it; longer inputs pass
     * through unchanged.
     */
    private static char[] toDecodeChars(String string) {
        char[] chars = string.toCharArray();
        if(chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 38);
        }
        return chars;
    }

    /**
     * Rewrites the given array in place, applying an XOR key that cycles every five positions, and
     * returns the interned result.
     */
    private static String decodeString(char[] decodeChars) {
        for(int i=0, len = decodeChars.length; i < len; i++) {
            char obfuscated = decodeChars[i];
            char decoded = obfuscated;

            switch(i % 5) {
                case 0 :{
                    decoded = (char) (obfuscated ^ (char)84);
                    break;
                }
                case 1 :{
                    decoded = (char) (obfuscated ^ (char)98);
                    break;
                }
                case 2: {
                    decoded = (char) (obfuscated ^ (char)102);
                    break;
                }
                case 3 :{
                    decoded = (char) (obfuscated ^ (char)99);
                    break;
                }
                case 4:
                    decoded = (char) (obfuscated ^ (char)38);
                    break;
            }

            decodeChars[i] = decoded;
        }
        return new String(decodeChars).intern();
    }
}

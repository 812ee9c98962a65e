/*
 * Maps an integer code to a readable name by scanning the fields a subclass supplies, and caches
 * each hit. nameOf checks a concurrent cache keyed by code first, then reads each field's static
 * value, and on the first Integer equal to the code it stores and returns the field's name joined
 * to the code.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class for {@link NameResolver} implementations which uses reflection to
 * resolve constant names.
 */
public abstract class ConstantNameResolver implements NameResolver,ConstantNames {

    /** The map containing cached names of resolved constants. */
    private final Map<Integer,String> nameCache = new ConcurrentHashMap<Integer,String>();

    public String nameOf(final int code) {
        int setting50 = AgentFlags.setting57;
        String cached = nameCache.get(code);
        if (cached != null) {
            return cached;
        }
        // Fields are read with a null target, so every field returned here must be static and
        // accessible.
        Field[] declaredFields = declaredConstantFields();
        for (Field declaredField : declaredFields) {
            try {
                Object val = declaredField.get(null);
                // The value is compared by unboxing, so only Integer fields can match; a Long or
                // Short field with the same number never does.
                if (val instanceof Integer && (Integer) val == code) {
                    cached = declaredField.getName() + "" + code + "";
                    nameCache.put(code, cached);
                    return cached;
                }
            }
            catch (IllegalAccessException e) {
                // An inaccessible field ends the search at once, and this result is not cached.
                return decoded + e.getMessage() + String.valueOf(code);
            }
            if (setting50 != 0) {
                break;
            }
        }
        // No match gives the bare number, so 42 yields "42". Misses are not cached, so each later
        // call scans the fields again.
        return String.valueOf(code);
    }

    protected abstract Field[] declaredConstantFields();

    private static final String decoded = xorToString("".toCharArray());

    // Decodes a string constant.
    private static String xorToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            char key;
            switch (i % 5) {
                case 0: key = 0x69; break;
                case 1: key = 0x34; break;
                case 2: key = 0x14; break;
                case 3: key = 0x78; break;
                default: key = 0x18; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}

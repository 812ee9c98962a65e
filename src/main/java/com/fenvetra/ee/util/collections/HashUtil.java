/*
 * Null-safe hash codes. Reference arrays hash by content, and several names delegate to hash.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;

/** Null-safe hash codes of objects, arrays and longs. */
public class HashUtil {

    protected HashUtil() {
    }

    public static int hash(final Object o) {
        // Only Object arrays hash by content; a primitive array falls through to its identity hash
        // code.
        if (o instanceof Object[]) {
            return Arrays.deepHashCode((Object[]) o);
        }
        return o == null ? 0 : o.hashCode();
    }

    public static int hash(final Object... values) {
        return Arrays.deepHashCode(values);
    }

    public static int hashOf(final Object o) {
        return hash(o);
    }

    public static int computeHash(final Object... values) {
        return hash(values);
    }

    public static int combine(final Object... values) {
        return hash(values);
    }

    public static int ofArray(final Object[] array) {
        return array == null ? 0 : Arrays.deepHashCode(array);
    }

    public static int hashLong(final long value) {
        // Folds the high half into the low half, as Long.hashCode does; e.g. 0x0000000100000001L
        // gives 0.
        return (int) (value ^ (value >>> 32));
    }
}

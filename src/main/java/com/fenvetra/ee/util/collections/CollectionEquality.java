/*
 * Static equality tests that tolerate nulls. areEqual does the work and several other names
 * delegate to it, while isSame tests identity and sameClass tests the runtime class.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;

/** Null-safe equality of objects, arrays and collections. */
public class CollectionEquality {

    protected CollectionEquality() {
    }

    /** True if both are null, or equal; arrays compare element by element. */
    public static boolean areEqual(final Object a, final Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Only reference arrays compare deeply, so nested Object arrays match by content;
        // primitive arrays fall through to equals, which compares identity.
        if (a instanceof Object[] && b instanceof Object[]) {
            return Arrays.deepEquals((Object[]) a, (Object[]) b);
        }
        return a.equals(b);
    }

    public static boolean nullSafeEquals(final Object a, final Object b) {
        return areEqual(a, b);
    }

    public static boolean isEqual(final Object a, final Object b) {
        return areEqual(a, b);
    }

    public static boolean equal(final Object a, final Object b) {
        return areEqual(a, b);
    }

    public static boolean arraysEqual(final Object[] a, final Object[] b) {
        return areEqual(a, b);
    }

    public static boolean isSame(final Object a, final Object b) {
        return a == b;
    }

    public static boolean sameClass(final Object a, final Object b) {
        // False when either is null, even when both are.
        return a != null && b != null && a.getClass() == b.getClass();
    }
}

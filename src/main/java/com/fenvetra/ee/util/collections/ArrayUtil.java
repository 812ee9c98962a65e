/*
 * Fills a range of an array with one value, from inclusive to exclusive, using Arrays.fill; e.g.
 * from 2 to 5 sets indexes 2, 3 and 4.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    public static void fill(final short[] a, final int from, final int to, final short value) {
        Arrays.fill(a, from, to, value);
    }

    public static void fill(final int[] a, final int from, final int to, final int value) {
        Arrays.fill(a, from, to, value);
    }

    /**
     * Throws ArrayStoreException if the value doesn't fit the array's runtime component type.
     */
    public static void fill(final Object[] a, final int from, final int to, final Object value) {
        Arrays.fill(a, from, to, value);
    }
}

/*
 * Static-only helper; bitCount counts set bits through Long.bitCount, so binary 1011 gives 3.
 */
package com.fenvetra.ee.util;

public final class BitUtil {

    private BitUtil() {
    }

    public static int bitCount(final long value) {
        return Long.bitCount(value);
    }
}

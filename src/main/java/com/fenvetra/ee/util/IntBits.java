/*
 * Counts the one bits of an int's two's-complement form; e.g. -1 gives 32.
 */
package com.fenvetra.ee.util;

public final class IntBits {

    private IntBits() {
    }

    public static int bitCount(final int value) {
        return Integer.bitCount(value);
    }
}

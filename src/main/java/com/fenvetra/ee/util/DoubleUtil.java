/*
 * Gives a double's IEEE 754 bit pattern, with every NaN collapsed to one canonical pattern.
 */
package com.fenvetra.ee.util;

public final class DoubleUtil {

    private DoubleUtil() {
    }

    public static long doubleToBits(final double value) {
        return Double.doubleToLongBits(value);
    }
}

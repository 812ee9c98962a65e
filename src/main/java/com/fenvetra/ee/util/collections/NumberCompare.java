package com.fenvetra.ee.util.collections;

/** Equality of floating-point values as their hash codes see it (NaN equals NaN, 0.0 differs from -0.0). */
public class NumberCompare {

    protected NumberCompare() {
    }

    public static boolean areEqual(final double a, final double b) {
        // Compares bits: NaN equals NaN here, and 0.0 differs from -0.0, the reverse of ==.
        return Double.doubleToLongBits(a) == Double.doubleToLongBits(b);
    }

    public static boolean doublesEqual(final double a, final double b) {
        return areEqual(a, b);
    }
}

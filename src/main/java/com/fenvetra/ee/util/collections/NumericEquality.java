package com.fenvetra.ee.util.collections;

/** The helpers of {@link NumberCompare} under the name some callers use. */
public final class NumericEquality extends NumberCompare {
    private NumericEquality() {
    }
}

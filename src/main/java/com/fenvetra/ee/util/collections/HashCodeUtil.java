package com.fenvetra.ee.util.collections;

/** The hash helpers of {@link HashUtil} under the name some callers use. */
public final class HashCodeUtil extends HashUtil {
    private HashCodeUtil() {
    }
}

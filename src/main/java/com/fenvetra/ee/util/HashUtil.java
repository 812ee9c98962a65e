package com.fenvetra.ee.util;

/** The hash helpers of {@link com.fenvetra.ee.util.collections.HashUtil} under this package's name. */
public final class HashUtil extends com.fenvetra.ee.util.collections.HashUtil {
    private HashUtil() {
    }
}

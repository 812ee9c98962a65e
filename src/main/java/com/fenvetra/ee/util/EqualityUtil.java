package com.fenvetra.ee.util;

import com.fenvetra.ee.util.collections.CollectionEquality;

/** The helpers of {@link CollectionEquality} under this package's name. */
public final class EqualityUtil extends CollectionEquality {
    private EqualityUtil() {
    }
}

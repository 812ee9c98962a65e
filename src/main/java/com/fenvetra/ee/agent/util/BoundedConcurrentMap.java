package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

/**
 * A concurrent map refusing new keys beyond its capacity: BoundedMap2 under the name its callers use.
 */
public class BoundedConcurrentMap<K, V> extends BoundedMap2<K, V> {
    private static final long serialVersionUID = 1L;

    public BoundedConcurrentMap(int capacity, BoundsPolicy policy) {
        super(capacity, policy);
    }
}

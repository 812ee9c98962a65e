/*
 * Fluent builder whose only kept setting is the key reference type; build always pairs it with
 * strong values.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceHashMap;

/**
 * Builds a ReferenceHashMap: weak keys unless told otherwise, strong values; its category and name aren't kept.
 */
public class ReferenceMapBuilder<K, V> {
    private ConcurrentReferenceHashMap.ReferenceType keyType = ConcurrentReferenceHashMap.ReferenceType.WEAK;

    public ReferenceMapBuilder<K, V> keyReferenceType(ConcurrentReferenceHashMap.ReferenceType type) {
        this.keyType = type;
        return this;
    }

    /**
     * Accepted for chaining but ignored, with no effect on the built map.
     */
    public ReferenceMapBuilder<K, V> category(String category) {
        return this;
    }

    public ReferenceMapBuilder<K, V> name(String name) {
        return this;
    }

    /**
     * Each call returns a new map using the key type set so far.
     */
    public ReferenceHashMap<K, V> build() {
        return new ReferenceHashMap<K, V>(keyType, ConcurrentReferenceHashMap.ReferenceType.STRONG);
    }
}

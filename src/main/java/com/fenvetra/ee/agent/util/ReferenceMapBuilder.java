package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceHashMap;

/**
 * Builds a ReferenceHashMap: weak keys and strong values unless told otherwise.
 */
public class ReferenceMapBuilder<K, V> {
    private ConcurrentReferenceHashMap.ReferenceType keyType = ConcurrentReferenceHashMap.ReferenceType.WEAK;
    private ConcurrentReferenceHashMap.ReferenceType valueType = ConcurrentReferenceHashMap.ReferenceType.STRONG;
    private String category;
    private String name;

    public ReferenceMapBuilder<K, V> keyReferenceType(ConcurrentReferenceHashMap.ReferenceType type) {
        this.keyType = type;
        return this;
    }

    public ReferenceMapBuilder<K, V> category(String category) {
        this.category = category;
        return this;
    }

    public ReferenceMapBuilder<K, V> name(String name) {
        this.name = name;
        return this;
    }

    public ReferenceHashMap<K, V> build() {
        return new ReferenceHashMap<K, V>(keyType, valueType);
    }
}

/*
 * Convenience constructors for ConcurrentReferenceHashMap. The initial capacity is 16 unless one
 * is given, and keys are weak and values strong unless reference types are given.
 */
package com.fenvetra.ee.util.collections;

import java.util.EnumSet;

/**
 * A {@link ConcurrentReferenceHashMap}; by default its keys are held weakly and its values strongly.
 */
public class ReferenceHashMap<K, V> extends ConcurrentReferenceHashMap<K, V> {

    public ReferenceHashMap() {
        this(16, DEFAULT_KEY_TYPE, DEFAULT_VALUE_TYPE);
    }

    public ReferenceHashMap(final Option option) {
        // EnumSet.of rejects a null option with NullPointerException.
        super(16, DEFAULT_KEY_TYPE, DEFAULT_VALUE_TYPE, EnumSet.of(option));
    }

    public ReferenceHashMap(final ReferenceType keyType, final ReferenceType valueType) {
        this(16, keyType, valueType);
    }

    public ReferenceHashMap(final ReferenceType keyType, final ReferenceType valueType, final Option option) {
        super(16, keyType, valueType, EnumSet.of(option));
    }

    public ReferenceHashMap(final int initialCapacity, final ReferenceType keyType, final ReferenceType valueType) {
        // With no options, keys compare with equals rather than identity.
        super(initialCapacity, keyType, valueType, EnumSet.noneOf(Option.class));
    }
}

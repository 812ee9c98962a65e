/*
 * Hands out shared singletons for an empty map, list, set, array and iterator, so callers reuse
 * one instance of each rather than allocating new ones.
 */
package com.fenvetra.ee.agent.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility to provide immutable empty collections.
 *
 */
public class EmptyCollections {
    private static final EmptyMap EMPTY_MAP = new EmptyMap();

    private static final EmptyList EMPTY_LIST = new EmptyList();

    private static final Object[] EMPTY_ARRAY = new Object[0];

    private static final Iterator EMPTY_ITERATOR = new EmptyIterator();

    private static final ManagedSet EMPTY_SET = new ManagedSet();

    public static <K, V> Map<K, V> emptyMap() {
        return EMPTY_MAP;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> emptyList() {
        // The one raw instance is cast to whatever element type the caller asks for, so every
        // caller gets the same object.
        return (List) EMPTY_LIST;
    }

    @SuppressWarnings("unchecked")
    public static <T> Set<T> emptySet() {
        return (Set) EMPTY_SET;
    }

    /**
     * Same as {@link #emptySet()} except for allowing for simpler type inference.
     */
    static ManagedSet emptySetInstance() {
        return EMPTY_SET;
    }

    /**
     * These package-level accessors return the same singletons, typed as their concrete classes or
     * raw types, for callers inside this package.
     */
    static EmptyList emptyListInstance() {
        return EMPTY_LIST;
    }

    static Iterator emptyIteratorInstance() {
        return EMPTY_ITERATOR;
    }

    static Object[] emptyArrayInstance() {
        return EMPTY_ARRAY;
    }
}

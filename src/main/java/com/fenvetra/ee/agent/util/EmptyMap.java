package com.fenvetra.ee.agent.util;

import java.util.AbstractMap;
import java.util.Set;

// The immutable empty map of EmptyCollections.
final class EmptyMap<K, V> extends AbstractMap<K, V> {

    @SuppressWarnings("unchecked")
    public Set<Entry<K, V>> entrySet() {
        // AbstractMap builds get, size and the other queries on this empty entry set.
        return EmptyCollections.emptySetInstance();
    }
}

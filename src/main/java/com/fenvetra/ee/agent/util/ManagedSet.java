/*
 * Every instance is empty: size is fixed at zero and iteration goes to the shared empty iterator.
 */
package com.fenvetra.ee.agent.util;

import java.util.AbstractSet;
import java.util.Iterator;

// The immutable empty set of EmptyCollections.
final class ManagedSet<E> extends AbstractSet<E> {

    @SuppressWarnings("unchecked")
    public Iterator<E> iterator() {
        return EmptyCollections.emptyIteratorInstance();
    }

    public int size() {
        return 0;
    }
}

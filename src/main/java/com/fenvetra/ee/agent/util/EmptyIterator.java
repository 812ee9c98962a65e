/*
 * Stateless iterator over nothing: hasNext is always false, next always throws, and remove throws
 * IllegalStateException because no element was ever returned.
 */
package com.fenvetra.ee.agent.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

// The iterator over nothing of EmptyCollections.
final class EmptyIterator<E> implements Iterator<E> {

    public boolean hasNext() {
        return false;
    }

    public E next() {
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new IllegalStateException();
    }
}

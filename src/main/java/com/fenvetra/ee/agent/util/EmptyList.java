package com.fenvetra.ee.agent.util;

import java.util.AbstractList;

// The immutable empty list of EmptyCollections.
final class EmptyList<E> extends AbstractList<E> {

    public E get(int index) {
        // Every index is out of range; the index is the message.
        throw new IndexOutOfBoundsException(Integer.toString(index));
    }

    public int size() {
        return 0;
    }
}

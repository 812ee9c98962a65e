package com.fenvetra.ee.util.collections;

import java.util.AbstractList;

/** A list that keeps its elements in a given {@link ListBacking}, so that pooled lists keep their capacity. */
public class BackedList<E> extends AbstractList<E> {
    /**
     * Every operation goes straight to the backing, which is held by reference and shared.
     */
    private final ListBacking<E> backing;

    public BackedList(final ListBacking<E> backing) {
        this.backing = backing;
    }

    public E get(final int index) {
        return backing.get(index);
    }

    public int size() {
        return backing.size();
    }

    /**
     * Overriding set, add and remove makes the list modifiable. AbstractList alone would throw
     * UnsupportedOperationException.
     */
    public E set(final int index, final E element) {
        return backing.set(index, element);
    }

    public void add(final int index, final E element) {
        backing.add(index, element);
    }

    public E remove(final int index) {
        return backing.remove(index);
    }

    public void clear() {
        backing.clear();
    }
}

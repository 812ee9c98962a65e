package com.fenvetra.ee.util.collections;

import java.util.ArrayList;

/** The storage of a {@link BackedList}. */
public class ListBacking<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    /**
     * The capacity is preallocated and, as with ArrayList, is kept after clear().
     */
    public ListBacking(final int initialCapacity) {
        super(initialCapacity);
    }
}

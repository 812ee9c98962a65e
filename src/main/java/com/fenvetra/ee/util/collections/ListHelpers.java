package com.fenvetra.ee.util.collections;

import java.util.List;

public final class ListHelpers {

    private ListHelpers() {
    }

    /** Removes and returns the element at the given index. */
    public static <T> T takeAt(final List<T> list, final int index) {
        return list.remove(index);
    }
}

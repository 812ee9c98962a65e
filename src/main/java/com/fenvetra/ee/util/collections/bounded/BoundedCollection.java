package com.fenvetra.ee.util.collections.bounded;

/** A set with a bound. */
public interface BoundedCollection {
    int currentSize();

    /**
     * Returns the bound, with its limit, label and owner, that currentSize() is held against.
     */
    BoundedMapFactory getLimiter();
}

package com.fenvetra.ee.util.collections.bounded;

/** A buffer that is flushed when it reaches its bound. */
public interface BoundedBuffer {
    /**
     * Number of elements held now, to be compared with the value of getBound().
     */
    int size();

    Bound getBound();

    /**
     * Wraps the bound so it can be passed as one object; value() gives its number.
     */
    interface Bound {
        int value();
    }
}

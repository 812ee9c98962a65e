package com.fenvetra.ee.util.collections.bounded;

/** Something that counts the elements held against a bound. */
public interface BoundedContainer {
    /**
     * Number of elements held now, to be compared with the bound's limit.
     */
    int elementCount();
}

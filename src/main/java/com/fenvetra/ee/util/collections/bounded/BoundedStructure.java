package com.fenvetra.ee.util.collections.bounded;

/** A list or map with a bound. */
public interface BoundedStructure extends BoundedContainer {
    /**
     * The bound, with its label and limit, that elementCount() is measured against.
     */
    BoundedMapFactory getBounds();
}

package com.fenvetra.ee.util.collections.bounded;

/** The bound of a bounded structure, as its owner and reporters see it. */
public interface BoundedMapFactory {
    /**
     * Both policies refuse the addition; this default also reports a warning.
     */
    BoundsPolicy DEFAULT = BoundsPolicy.WARN_IF_BOUND_EXCEEDED;

    /** The counter of elements that were refused. */
    BoundedEntry getEntry();

    String getLabel();

    int getLimit();

    /** The bounded structure. */
    Object getOwner();
}

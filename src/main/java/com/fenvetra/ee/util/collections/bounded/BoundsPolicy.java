package com.fenvetra.ee.util.collections.bounded;

/** What a bounded structure does when an addition would exceed its bound. */
public enum BoundsPolicy {
    /** Refuse the addition. */
    ENFORCE_BOUND,
    /** Refuse the addition and report a warning. */
    WARN_IF_BOUND_EXCEEDED
}

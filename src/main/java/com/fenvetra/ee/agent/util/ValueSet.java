package com.fenvetra.ee.agent.util;

/**
 * A set of primitive long values, iterated as positions (index and value).
 */
public interface ValueSet extends Iterable<Position> {

    int size();

    /**
     * Takes a primitive long, so a lookup needs no boxing.
     */
    boolean contains(long value);
}

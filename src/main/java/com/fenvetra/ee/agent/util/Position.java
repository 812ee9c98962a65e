package com.fenvetra.ee.agent.util;

/**
 * A value of a primitive long collection and the index it stands at.
 */
public final class Position {
    public int index;
    public long offset;

    /**
     * Prints only the value, not the index.
     */
    public String toString() {
        return Long.toString(offset);
    }
}

package com.fenvetra.ee.util;

/** Two values that belong together, e.g. a name and its description. */
public class NamedPair {
    private final Object first;
    private final Object second;

    public NamedPair(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }

    /**
     * Renders as "first=second", and null parts print as "null". Equality stays identity, since
     * equals is not overridden.
     */
    public String toString() {
        return first + "=" + second;
    }
}

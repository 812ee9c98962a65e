/*
 * Pairs a method name with its parameter type names for use as a key; equality compares both with
 * null-safe equals, and the hash is computed once from the same two values.
 */
package com.fenvetra.ee.util.reflect;

import java.util.List;

/** A method's name and parameter type names, as a map key. */
public final class MethodKey {
    private final String name;
    private final List<String> parameterTypes;
    private final int hash;

    public MethodKey(final String name, final List<String> parameterTypes) {
        this.name = name;
        this.parameterTypes = parameterTypes;
        // Computed at construction, so the list must not change afterwards, or equal keys could
        // land in different buckets.
        this.hash = 31 * (name == null ? 0 : name.hashCode()) + (parameterTypes == null ? 0 : parameterTypes.hashCode());
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodKey)) {
            return false;
        }
        final MethodKey other = (MethodKey) o;
        return (name == null ? other.name == null : name.equals(other.name))
                && (parameterTypes == null ? other.parameterTypes == null : parameterTypes.equals(other.parameterTypes));
    }

    public String toString() {
        // Example: name run with the list [int] prints run[int].
        return name + parameterTypes;
    }
}

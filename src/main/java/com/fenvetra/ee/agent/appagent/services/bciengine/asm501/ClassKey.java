/*
 * Wraps a class name so that keys are equal and hash alike exactly when their names are equal; the
 * name must be non-null since both methods dereference it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

/**
 * A class name as a map key.
 */
final class ClassKey {
    private final String name;

    ClassKey(String name) {
        this.name = name;
    }

    public boolean equals(Object o) {
        return o instanceof ClassKey && ((ClassKey) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}

/*
 * Wraps a name with a boolean flag for use as a hash key. Two keys with the same name are equal
 * whatever their flags, so a map holds one entry per name, and toString returns the bare name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * A name with a flag; equality and hash code depend on the name only.
 */
public class NamedFlagKey {
    private final String name;
    private final boolean flag;

    /**
     * The one-argument form leaves the flag false.
     */
    public NamedFlagKey(String name) {
        this(name, false);
    }

    public NamedFlagKey(String name, boolean flag) {
        this.name = name;
        this.flag = flag;
    }

    @Override
    public int hashCode() {
        // A null name makes this throw NullPointerException, so keys need a non-null name.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean toggle = com.fenvetra.ee.agent.util.AgentFlags.toggleEnabled;
        boolean b = (this == obj);
        if (!b) {
            if (obj instanceof NamedFlagKey) {
                b = this.name.equals(((NamedFlagKey) obj).name);
            }
        }
        if (toggle) {
            com.fenvetra.ee.agent.util.AgentFlags.toggleState = !com.fenvetra.ee.agent.util.AgentFlags.toggleState;
        }
        return b;
    }

    public String getName() {
        return name;
    }

    public boolean isFlagged() {
        return flag;
    }

    @Override
    public String toString() {
        return name;
    }
}

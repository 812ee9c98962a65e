package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

/**
 * A method name as a map key, with the corruption to apply to it; keys are equal by name.
 */
final class MethodRule {
    private final String name;
    final MethodCorruptor.CorruptionType type;

    MethodRule(String name) {
        this(name, null);
    }

    MethodRule(String name, MethodCorruptor.CorruptionType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * The corruption type takes no part in equals or hashCode. So MethodRule(name) finds a rule of
     * any type, and a set holds one rule per name.
     */
    public boolean equals(Object o) {
        return o instanceof MethodRule && ((MethodRule) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name + (type == null ? "" : ":" + type);
    }
}

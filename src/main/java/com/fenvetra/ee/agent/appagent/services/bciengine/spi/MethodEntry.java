package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A method of a {@link MethodIndex}: name and descriptor, plus the identifier it was added with.
 * Two entries are equal when name and descriptor are.
 */
public class MethodEntry {

    private final String name;
    private final String descriptor;
    private final int identifier;

    public MethodEntry(String name, String descriptor) {
        // The identifier is 0 when none is given.
        this(name, descriptor, 0);
    }

    public MethodEntry(String name, String descriptor, int identifier) {
        this.name = name;
        this.descriptor = descriptor;
        this.identifier = identifier;
    }

    public int getIdentifier() {
        return identifier;
    }

    /**
     * The identifier is left out, so entries added with different identifiers are equal when name
     * and descriptor match.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodEntry)) {
            return false;
        }
        MethodEntry that = (MethodEntry) o;
        return name.equals(that.name) && descriptor.equals(that.descriptor);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, which keeps hash and equality consistent.
        return 37 * (37 * 17 + name.hashCode()) + descriptor.hashCode();
    }
}

package com.fenvetra.ee.util;

public final class EnumParser {

    private EnumParser() {
    }

    /** The constant of the given name (surrounding blanks ignored); throws IllegalArgumentException if none. */
    public static <E extends Enum<E>> E parse(final Class<E> type, final String name) {
        // Null gets the same exception type as an unknown name. Matching is case-sensitive.
        if (name == null) {
            throw new IllegalArgumentException();
        }
        return Enum.valueOf(type, name.trim());
    }
}

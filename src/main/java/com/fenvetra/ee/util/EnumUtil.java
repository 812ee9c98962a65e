package com.fenvetra.ee.util;

public final class EnumUtil {

    private EnumUtil() {
    }

    /** The constant of the given name, or null if the name is null or names none. */
    public static <E extends Enum<E>> E valueOf(final Class<E> type, final String name) {
        if (name == null) {
            return null;
        }
        // Unlike EnumParser, blanks are not trimmed, and a mismatch yields null rather than an
        // exception.
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The name of the constant, or of the default when it is null. */
    public static <E extends Enum<E>> String enumName(final E value, final E defaultValue) {
        final E e = value != null ? value : defaultValue;
        return e == null ? null : e.name();
    }

    /** A hash code that stays the same across JVMs (the name's). */
    public static int hashEnum(final Enum<?> value) {
        // Enum.hashCode() is identity-based and can differ between runs; the name's hash cannot.
        return value == null ? 0 : value.name().hashCode();
    }
}

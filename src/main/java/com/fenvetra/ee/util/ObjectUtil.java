/*
 * Returns the value unless it is null, and then the default, which may itself be null.
 */
package com.fenvetra.ee.util;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static <T> T valueOrDefault(final T value, final T defaultValue) {
        return value != null ? value : defaultValue;
    }
}

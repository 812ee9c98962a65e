package com.fenvetra.ee.util;

import java.util.Properties;

/** Access to the system properties that tolerates a security manager and an empty property name. */
public final class SystemInfo {

    private SystemInfo() {
    }

    /** A copy of the system properties, or an empty set if they can't be read. */
    public static Properties getAllProperties() {
        final Properties copy = new Properties();
        try {
            // Copied so callers can change the result without touching the live system properties.
            copy.putAll(System.getProperties());
        } catch (SecurityException e) {
            // no access: nothing to add
        }
        return copy;
    }

    /** The property's value, or null when it is unset, can't be read, or the name is null or empty. */
    public static String getSystemProperty(final String name) {
        // System.getProperty throws on a null or empty name, so those cases return null here
        // instead.
        if (name == null || name.length() == 0) {
            return null;
        }
        try {
            return System.getProperty(name);
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getSystemPropertyOrDefault(final String name, final String defaultValue) {
        final String value = getSystemProperty(name);
        // An empty-string value is kept and is not replaced by the default.
        return value == null ? defaultValue : value;
    }
}

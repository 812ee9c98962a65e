package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.Log;

import java.util.HashMap;
import java.util.Map;

/** Typed reads of a service's configuration properties. */
public class ConfigProperties {
    private final Map<String, String> properties;

    public ConfigProperties(final Map<String, String> properties) {
        // A null map becomes an empty one, so every lookup returns its default instead of
        // throwing.
        this.properties = properties == null ? new HashMap<String, String>() : properties;
    }

    /**
     * The property as a boolean: the default when it is absent or blank, and also (with a warning to the log)
     * when it is neither true nor false.
     */
    public boolean getBoolean(final String key, final boolean defaultValue, final Log log) {
        final String value = properties.get(key);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        final String v = value.trim();
        if (v.equalsIgnoreCase(Boolean.TRUE.toString())) {
            return true;
        }
        if (v.equalsIgnoreCase(Boolean.FALSE.toString())) {
            return false;
        }
        // Any other text, such as "yes" or "1", falls back to the default. The warning is skipped
        // when no log is given.
        if (log != null) {
            log.warn(key + "=" + value + " -> " + defaultValue);
        }
        return defaultValue;
    }
}

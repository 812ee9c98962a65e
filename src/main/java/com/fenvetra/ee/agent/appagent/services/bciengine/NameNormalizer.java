package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Converts class names between the dotted form (java.lang.String) and the slashed internal form (java/lang/String).
 */
public final class NameNormalizer {
    private NameNormalizer() {
    }

    public static String toDottedName(String name) {
        // Null gives null.
        return name == null ? null : name.replace('/', '.');
    }

    public static String toSlashedName(String name) {
        return name == null ? null : name.replace('.', '/');
    }

    public static String toClassName(String name) {
        return toDottedName(name);
    }

    /**
     * Same result as toSlashedName.
     */
    public static String toInternalName(String name) {
        return toSlashedName(name);
    }
}

/*
 * Static wrappers over StringBuilder, Arrays, Boolean, Integer, Long and String calls, with parse
 * helpers that fall back to a caller-given default.
 */
package com.fenvetra.ee.util.string;

import java.util.Arrays;
import java.util.Locale;

class StringHelpers {
    static int capacityOf(StringBuilder sb) {
        return sb.capacity();
    }

    /**
     * A len above the current length pads with null characters; a negative len throws.
     */
    static void truncate(StringBuilder sb, int len) {
        sb.setLength(len);
    }

    static void trimToSize(StringBuilder sb) {
        sb.trimToSize();
    }

    static void clear(StringBuilder sb) {
        sb.setLength(0);
    }

    static String arrayToString(String[] src) {
        return Arrays.toString(src);
    }

    static int indexOfText(StringBuilder sb, String text) {
        return sb.indexOf(text);
    }

    /**
     * Throws when len exceeds the builder's current length.
     */
    static String prefix(StringBuilder sb, int len) {
        return sb.substring(0, len);
    }

    /**
     * Reverses in place and returns the same builder, keeping surrogate pairs in their original
     * order.
     */
    static StringBuilder reverse(StringBuilder value) {
        return value.reverse();
    }

    static boolean toBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    /**
     * Values that StringConfigParser.isEmpty accepts give the default before any parsing;
     * otherwise only text equal to true, ignoring case, gives true.
     */
    static boolean toBooleanOrDefault(String value, boolean defaultValue) {
        if (StringConfigParser.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Boolean.parseBoolean(value);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Non-numeric or out-of-range text, such as 12a or 3000000000, makes parseInt throw and the
     * default is returned.
     */
    static int toIntOrDefault(String value, int defaultValue) {
        if (StringConfigParser.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    static long toLongOrDefault(String value, long defaultValue) {
        if (StringConfigParser.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    static String toUpperCaseEnglish(String src) {
        if (src == null) {
            return null;
        }
        return src.toUpperCase(Locale.ENGLISH);
    }

    static boolean equalsIgnoreCase(String left, String right) {
        return left.equalsIgnoreCase(right);
    }

    static String stringOf(Object obj) {
        return obj.toString();
    }
}

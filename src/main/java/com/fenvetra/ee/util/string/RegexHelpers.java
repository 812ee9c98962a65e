/*
 * Thin regex and string-matching helpers over java.util.regex and String, plus a builder that
 * joins quoted names into one compiled pattern. Fixed pattern text is produced at class load by
 * running each literal through toXorChars and then fromXorChars, so SPLIT_PATTERN and
 * PATTERN_PARTS are ready before any static method runs.
 */
package com.fenvetra.ee.util.string;

import java.util.Set;
import java.util.regex.Pattern;

public class RegexHelpers {
    private static final Pattern SPLIT_PATTERN;
    private static final String[] PATTERN_PARTS = {fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))};

    static {
        Pattern compile = Pattern.compile(fromXorChars(toXorChars("")));
        SPLIT_PATTERN = compile;
    }

    /**
     * Each name passes through Pattern.quote, so its regex metacharacters match literally; names
     * appear in the set's iteration order, and an empty set with no prefix compiles an empty
     * pattern that matches everywhere.
     */
    public static Pattern buildPattern(Set<String> names, boolean withPrefix) {
        StringBuilder sb = new StringBuilder();
        if (withPrefix) {
            sb.append(PATTERN_PARTS[2]);
        }
        for (String name : names) {
            sb.append("").append(PATTERN_PARTS[0]).append(Pattern.quote(name)).append(PATTERN_PARTS[1]);
        }
        return Pattern.compile(sb.toString());
    }

    /**
     * optChar is read as a regex, not a literal, and trailing empty strings are dropped from the
     * result.
     */
    public static String[] split(String value, String optChar) {
        return value.split(optChar);
    }

    /**
     * A positive limit caps the array length, zero drops trailing empty strings, and a negative
     * limit keeps them.
     */
    public static String[] splitLimit(String value, String optChar, int limit) {
        return value.split(optChar, limit);
    }

    static String[] splitByPattern(String text) {
        return SPLIT_PATTERN.split(text);
    }

    public static boolean containsMatch(Pattern pattern, String input) {
        return pattern.matcher(input).find();
    }

    /**
     * When the suffix is longer than text the start offset goes negative and regionMatches returns
     * false; for text abc and suffix bc the compare starts at offset 1.
     */
    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static String replaceAllMatches(String value, String regex, String replacement) {
        return value.replaceAll(regex, replacement);
    }

    /**
     * Only a one-character array is changed, XORed with 0x4b; longer or empty input is returned as
     * is.
     */
    private static char[] toXorChars(String source) {
        char[] chars = source.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x4b);
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a five-value rolling XOR key.
    private static String fromXorChars(char[] chars) {
        int charsLength = chars.length;
        for (int i = 0; i < charsLength; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}

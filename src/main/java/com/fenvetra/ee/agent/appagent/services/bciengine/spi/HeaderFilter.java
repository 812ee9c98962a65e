/*
 * Accepts an invocation when one of its annotations is named exactly like a prefix normalized at
 * construction. equals and hashCode both rest on that normalized prefix, and two static helpers
 * work on header strings using PREFIX.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.ControlFlags;

public class HeaderFilter
        extends AbstractFilter {
    public static final String PREFIX = "";
    private String prefix;

    /**
     * A null prefix is rejected before normalization is attempted.
     */
    public HeaderFilter(String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException(strings);
        }
        this.prefix = PatternUtil.normalize(prefix);
    }

    @Override
    public boolean accepts(InvocationContext ctx) {
        int guard = ControlFlags.guardCounter;
        // A null annotation array cannot match, so the result is false, and an empty array also
        // falls through to false.
        if (ctx.getAnnotations() != null) {
            for (int i = 0; i < ctx.getAnnotations().length; ++i) {
                // Calling equals on prefix rather than on the annotation name tolerates
                // annotations whose name is null.
                if (prefix.equals(ctx.getAnnotations()[i].getName())) {
                    return true;
                }

                if (guard != 0) {
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        // Two filters are equal when their normalized prefixes are equal, matching hashCode below.
        return ((other != null) && (other instanceof HeaderFilter)) && (((HeaderFilter) other).prefix.equals(prefix));
    }

    @Override
    public int hashCode() {
        return prefix.hashCode();
    }

    public static boolean isPrefixed(String header) {
        return header.startsWith(PREFIX);
    }

    public static String stripPrefix(String header) {
        return header.substring(header.indexOf(PREFIX) + 1, header.length());
    }

    private static final String strings;

    static {
        char[] chars = "".toCharArray();
        for (int length = chars.length, i = 0; length > i; ++i) {
            chars[i] = (char) (chars[i] ^ "Im_\u0017I".charAt(i % 5));
        }
        strings = new String(chars).intern();
    }
}

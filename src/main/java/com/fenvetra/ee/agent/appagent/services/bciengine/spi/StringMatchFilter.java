/*
 * Accepts an invocation whose name satisfies a StringMatch. In strict mode the descriptor must
 * also equal one fixed value.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class StringMatchFilter
        extends AbstractFilter {
    private StringMatch matcher;
    private boolean strict = false;
    private static final String requiredValue;

    public StringMatchFilter(StringMatch m) {
        matcher = m;
    }

    /**
     * The one-argument constructor leaves strict at false.
     */
    public StringMatchFilter(StringMatch m, boolean strict) {
        matcher = m;
        this.strict = strict;
    }

    @Override
    public boolean accepts(InvocationContext ctx) {
        // In strict mode a name match is not enough, because the descriptor comparison decides the
        // result. A name that fails falls through to the plain check below, which then returns
        // false.
        if ((strict)
                && (matcher.matchString(ctx.getName()))) {
            return ctx.getDescriptor().equals(requiredValue);
        }
        return matcher.matchString(ctx.getName());
    }

    @Override
    public boolean equals(Object other) {
        // Equality and the hash both depend only on the wrapped matcher, keeping them consistent
        // with each other.
        return ((other != null) && (other instanceof StringMatchFilter)) && (((StringMatchFilter) other).matcher.equals(matcher));
    }

    @Override
    public int hashCode() {
        return matcher.hashCode();
    }

    @Override
    public String toString() {
        // Appends the matcher's own toString to a fixed label.
        return strings + matcher;
    }

    private static final String strings;

    static {
        char[] chars = "".toCharArray();
        for (int length = chars.length, i = 0; length > i; ++i) {
            chars[i] = (char) (chars[i] ^ ")\u00187j+".charAt(i % 5));
        }
        strings = new String(chars).intern();
        chars = "".toCharArray();
        for (int length = chars.length, i = 0; length > i; ++i) {
            chars[i] = (char) (chars[i] ^ ")\u00187j+".charAt(i % 5));
        }
        requiredValue = new String(chars).intern();
    }
}

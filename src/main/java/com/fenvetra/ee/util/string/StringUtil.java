package com.fenvetra.ee.util.string;

/** The string helpers of {@link StringConfigParser} under the name some callers use. */
public final class StringUtil extends StringConfigParser {
    private StringUtil() {
    }
}

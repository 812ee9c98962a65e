/*
 * A concrete AbstractFilter that rejects an invocation whose name equals one fixed string and
 * accepts all others.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Filter that rejects invocations whose class name equals a fixed value.
 */
public class NotEqualFilter
        extends AbstractFilter {

    private static final String TEXT = decode("");

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int[] key = {11, 125, 19, 59, 27};
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    public NotEqualFilter() {
    }

    @Override
    public boolean accepts(InvocationContext invocationContext) {
        // Calls equals on getName, so the invocation's name must be non-null.
        return !invocationContext.getName().equals(TEXT);
    }

    @Override
    public boolean equals(Object obj) {
        // Any two NotEqualFilter instances are equal because the class holds no state. hashCode
        // uses the class name, so equal instances hash alike.
        return obj != null && obj instanceof NotEqualFilter;
    }

    @Override
    public int hashCode() {
        return NotEqualFilter.class.getName().hashCode();
    }

}

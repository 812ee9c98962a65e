/*
 * Base for filters that decide whether an inspected invocation is monitored. Subclasses decide in
 * accepts, and evaluate wraps that decision by passing it to the inherited report call and then
 * returning it unchanged. Each subclass must supply its own equals and hashCode.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Filter for determining if an inspected invocation should be monitored.
 */
public abstract class AbstractFilter
        extends MatchReportingBase {

    private static final String TEXT = decode("");

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int[] key = {116, 72, 96, 71, 28};
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    public abstract boolean accepts(InvocationContext invocationContext);

    /**
     * Calls accepts once, then reports the result, this filter and a label built from the
     * invocation's name and descriptor before returning the same result.
     */
    public boolean evaluate(InvocationContext invocationContext) {
        boolean result = accepts(invocationContext);
        report(result, this, invocationContext.getName() + "" + invocationContext.getDescriptor() + "");
        return result;
    }


    /**
     * Declared abstract so that every concrete filter defines its own value equality, which lets
     * filters be compared or kept in hashed collections.
     */
    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);

    @Override
    protected String describe() {
        return TEXT;
    }

}

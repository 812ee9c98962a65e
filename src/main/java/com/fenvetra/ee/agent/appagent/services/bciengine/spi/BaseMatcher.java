package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Derived classes decide whether a class matches.
 */
public abstract class BaseMatcher
        extends MatchReportingBase {
    public abstract boolean matches(ClassContext paramClassContext);

    /**
     * Wrap around the child's matches method, giving us a chance to log whether
     * a match did or did not happen for the class.
     */
    public boolean evaluate(ClassContext ctx) {
        boolean retval = matches(ctx);
        report(retval, this, ctx.getClassName());
        return retval;
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object paramObject);

    @Override
    protected String describe() {
        return strings;
    }

    private static final String strings;

    static {
        char[] chars = "".toCharArray();
        for (int length = chars.length, i = 0; length > i; ++i) {
            chars[i] = (char) (chars[i] ^ "TfN\\|".charAt(i % 5));
        }
        strings = new String(chars).intern();
    }
}

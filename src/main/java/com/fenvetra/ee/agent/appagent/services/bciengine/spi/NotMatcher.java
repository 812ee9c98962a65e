/*
 * Inverts another BaseMatcher: matches returns true exactly when the wrapped matcher returns false
 * for the same ClassContext.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class NotMatcher extends BaseMatcher {

    private final BaseMatcher inner;

    public NotMatcher(BaseMatcher inner) {
        this.inner = inner;
    }


    @Override
    public boolean matches(ClassContext ac) {
        return !inner.matches(ac);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals a NotMatcher.
        if (o == null || getClass() != o.getClass()) return false;

        NotMatcher that = (NotMatcher) o;

        // A null inner is tolerated here: two such wrappers are equal and hash to 0.
        if (inner != null ? !inner.equals(that.inner) : that.inner != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return inner != null ? inner.hashCode() : 0;
    }

    @Override
    public String toString() {
        return prefix + inner + "";
    }

    private static final String prefix = "".intern();
}

/*
 * Class-level matcher that tests the class name held in the ClassContext against a StringMatch.
 * Two matchers are equal when their StringMatch values are equal, which is also the basis of the
 * hash. toString puts a fixed label in front of the match.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ClassNameMatcher extends BaseMatcher
{
    private StringMatch match;

    public ClassNameMatcher(StringMatch match)
    {
        this.match = match;
    }

    @Override
    public boolean matches(ClassContext classContext)
    {
        return match.matchString(classContext.getClassName());
    }

    /**
     * The label is decoded once during class initialization and is read only by toString.
     */
    private static final String label;
    static {
        char[] decoded;
        int length;
        char[] source = "".toCharArray();
        for(int i = 0, count = (length = (decoded = source).length); i < count; i++) {
            decoded[i] ^= ((i % 5) == 0)? 7:(((i % 5) == 1)? 73:(((i % 5) == 2)? 56:(((i % 5) == 3)? 45:119)));
        }
        label = new String(decoded).intern();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Uses getClass instead of instanceof, so an instance of a subclass never equals a plain
        // ClassNameMatcher.
        if (o == null || getClass() != o.getClass()) return false;

        ClassNameMatcher that = (ClassNameMatcher)o;

        if (!match.equals(that.match)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Returns the match's hash unchanged, which stays consistent with equals because equals
        // compares only the match.
        return match.hashCode();
    }
    
    @Override
    public String toString() {
        return label + match + "";
    }
}

/*
 * Accepts a class when a StringMatch accepts its name, with equality and hashing delegated to that
 * StringMatch.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class StringMatchFilter2 extends BaseMatcher {

    private StringMatch matcher;

    /**
     * The matcher is not checked for null, and matches and hashCode dereference it.
     */
    public StringMatchFilter2(StringMatch matcher) {
        this.matcher = matcher;
    }

    @Override
    public boolean matches(ClassContext context) {
        return matcher.matchString(context.getClassName());
    }

    @Override
    public boolean equals(Object olb) {
        if ((olb != null) && (olb instanceof StringMatchFilter2) &&
                (((StringMatchFilter2) olb).matcher.equals(matcher))) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = 17;

        result = 37 * result + matcher.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "".intern() + matcher;
    }
}

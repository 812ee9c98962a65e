package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Builds the matcher for a single string match.
 */
public class MatchFactory {

    /** A rule on the class name the context reports. */
    public static Rule fromMatch(StringMatch match) {
        return new StringMatchRule(match);
    }

    /** A filter on the method name. */
    public static AbstractFilter create(StringMatch match) {
        return new StringMatchFilter(match);
    }

    /** Appends {@code token} once for each time it occurs in {@code s}. */
    public static void appendPattern(StringBuffer buf, String s, String token) {
        // An empty token would match at every index and never advance, so nothing is appended.
        if (token.length() == 0) {
            return;
        }
        // Occurrences do not overlap: s "aaaa" with token "aa" appends "aa" twice.
        for (int i = s.indexOf(token); i >= 0; i = s.indexOf(token, i + token.length())) {
            buf.append(token);
        }
    }
}

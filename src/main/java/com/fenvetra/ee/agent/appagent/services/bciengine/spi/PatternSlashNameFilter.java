/*
 * A method-level rule that tests the MethodContext's own name against a StringMatch, trying the
 * slash-separated form first and then the dot-separated form.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.NameNormalizer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class PatternSlashNameFilter extends Rule {

    private final StringMatch matcher;
    private static final String prefix = "".intern();

    public PatternSlashNameFilter(StringMatch matcher) {
        this.matcher = matcher;
    }

    @Override
    public boolean matches(ClassContext classContext, ClassContext2 classContext2, MethodContext requestData) {
        String name = requestData.getName();

        // Short-circuits: the dotted form is computed and matched only when the slashed form
        // fails.
        return matcher.matchString(NameNormalizer.toSlashedName(name)) || matcher.matchString(NameNormalizer.toDottedName(name));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof PatternSlashNameFilter) {
            return ((PatternSlashNameFilter)obj).matcher.equals(this.matcher);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same formula as PatternNameFilter, so the two classes hash alike for one
        // matcher while equals keeps them distinct.
        return 17 * 37 + matcher.hashCode();
    }

    @Override
    public String toString() {
        return prefix + matcher;
    }
}

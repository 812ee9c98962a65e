/*
 * A method-level rule that accepts a MethodContext when any of its argument strings, in slash or
 * dot form, satisfies a StringMatch. Arguments are tried in order and the first hit ends the scan.
 * A null argument array never matches.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.NameNormalizer;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class PatternNameFilter extends Rule {

    private final StringMatch matcher;
    private static final String prefix = "".intern();

    public PatternNameFilter(StringMatch matcher) {
        // matches, equals and hashCode all dereference matcher, so it must be non-null.
        this.matcher = matcher;
    }

    @Override
    public boolean matches(ClassContext classContext, ClassContext2 classContext2, MethodContext requestData) {
        boolean flag = AgentFlags.halted;
        if (requestData.getArguments() != null) {
            int i = 0;
            do {
                if (i >= requestData.getArguments().length) break;
                String argument = requestData.getArguments()[i];

                // Each argument gets two attempts, so a pattern written with dots also matches an
                // argument held in slash form.
                if (matcher.matchString(NameNormalizer.toSlashedName(argument))
                    || matcher.matchString(NameNormalizer.toDottedName(argument))) {
                    return true;
                }
                i++;
            } while (!flag);
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof PatternNameFilter) {
            return ((PatternNameFilter)obj).matcher.equals(this.matcher);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return 17 * 37 + matcher.hashCode();
    }

    @Override
    public String toString() {
        return prefix + matcher;
    }
}

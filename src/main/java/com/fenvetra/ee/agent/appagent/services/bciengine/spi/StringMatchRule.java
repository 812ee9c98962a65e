/*
 * Matches a method request by its class name against one StringMatch. The name is tried in two
 * forms: the NameNormalizer class-name form and its internal-name form. The parent and class
 * contexts are ignored. Equality and hash code depend only on the match, so rules with equal
 * matches count as duplicates.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.NameNormalizer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class StringMatchRule extends Rule {
    private final StringMatch match;

    public StringMatchRule(StringMatch match) {
        this.match = match;
    }

    @Override
    public boolean matches(ClassContext parentContext, ClassContext2 classContext, MethodContext requestData) {
        String name = requestData.getClassName();
        // Either form is enough. The second check runs only when the first fails.
        return match.matchString(NameNormalizer.toClassName(name)) ||
                match.matchString(NameNormalizer.toInternalName(name));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StringMatchRule that = (StringMatchRule) o;

        // Two rules with null matches are equal. A null match against a non-null one is not.
        if (match != null ? !match.equals(that.match) : that.match != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return match != null ? match.hashCode() : 0;
    }
}

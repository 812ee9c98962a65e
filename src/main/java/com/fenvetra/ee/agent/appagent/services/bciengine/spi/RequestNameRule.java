/*
 * A class-level rule that matches the name from the ClassContext against a StringMatch and ignores
 * ClassContext2. matchesCheck gives the same answer as matches.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class RequestNameRule extends AbstractMatchRule {

    /**
     * Package-visible and not final, so code in this package can replace the matcher; that changes
     * hashCode for an instance already stored in a hashed collection.
     */
    StringMatch matcher = null;

    public RequestNameRule(StringMatch matcher) {
        this.matcher = matcher;
    }

    @Override
    public boolean matches(ClassContext classMatchContext, ClassContext2 classContext) {
        return matcher.matchString(classMatchContext.getName());
    }

    @Override
    public boolean matchesCheck(ClassContext classMatchContext, ClassContext2 classContext) {
        return matches(classMatchContext, classContext);
    }

    @Override
    public boolean equals(Object aThat) {
        if(this == aThat) return true;
        if(aThat == null || getClass() != aThat.getClass()) return false;

        RequestNameRule that = (RequestNameRule) aThat;

        if(!matcher.equals(that.matcher)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return matcher.hashCode();
    }

}

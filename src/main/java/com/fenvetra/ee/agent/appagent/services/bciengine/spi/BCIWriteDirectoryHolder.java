/*
 * A match rule that accepts a class when the class-name check of the instrumenter held by the
 * ClassContext2 succeeds against a StringMatch. The ClassContext argument is ignored. Both match
 * methods give the same answer, and equality and hashing depend only on the matcher.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class BCIWriteDirectoryHolder extends AbstractMatchRule {

    private StringMatch matcher;

    public BCIWriteDirectoryHolder(StringMatch matcher) {
        this.matcher = matcher;
    }

    @Override
    public boolean matches(ClassContext classMatchContext, ClassContext2 classContext) {
        // Delegates to the ValueProvider chosen in ClassContext2's constructor, which never leaves
        // that field null.
        return classContext.getInstrumenter().matchesClassName(matcher);
    }

    @Override
    public boolean matchesCheck(ClassContext classMatchContext, ClassContext2 classContext) {
        return matches(classMatchContext, classContext);
    }

    @Override
    public boolean equals(Object aThat) {
        if(this == aThat) return true;
        if(aThat == null || getClass() != aThat.getClass()) return false;

        BCIWriteDirectoryHolder that = (BCIWriteDirectoryHolder) aThat;

        if(!matcher.equals(that.matcher)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return matcher.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(prefix).append(matcher);

        return builder.toString();
    }

    private static final String prefix = "".intern();
}

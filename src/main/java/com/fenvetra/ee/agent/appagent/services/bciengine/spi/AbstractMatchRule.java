/*
 * Base for match rules whose evaluate method runs the subclass's matches test on a ClassContext
 * and ClassContext2 pair, passes the outcome, the rule itself and the context's name to report,
 * and returns that outcome unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public abstract class AbstractMatchRule extends MatchReportingBase {

    public abstract boolean matches(ClassContext classContext, ClassContext2 classContext2);

    public boolean evaluate(ClassContext mc, ClassContext2 t) {
        boolean matches =  matches(mc, t);
        report(matches, this, mc.getName());
        return matches;

    }

    public abstract  boolean matchesCheck(ClassContext mc, ClassContext2 t);

    public abstract int hashCode();

    public abstract boolean equals(Object other);

    @Override
    protected String describe() {
        return name;
    }

    private static final String name = "".intern();
}

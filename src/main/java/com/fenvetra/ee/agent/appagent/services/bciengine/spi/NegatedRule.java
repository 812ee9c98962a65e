/*
 * Inverts a single wrapped match rule, applying the negation to both matches and matchesCheck. It
 * compares equal only to another negation of an equal rule.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A negated rule.
 */
public class NegatedRule extends AbstractMatchRule {

    private final AbstractMatchRule rule;

    public NegatedRule(AbstractMatchRule rule) {
        this.rule = rule;
    }

    @Override
    public boolean matches(ClassContext classMatchContext, ClassContext2 classContext) {
        // Calls the child's matches directly rather than evaluate, unlike CompositeOrRule.
        return !rule.matches(classMatchContext, classContext);
    }

    @Override
    public boolean matchesCheck(ClassContext classMatchContext, ClassContext2 classContext) {
        return !rule.matchesCheck(classMatchContext, classContext);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NegatedRule that = (NegatedRule) o;

        if (!rule.equals(that.rule)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Shares the child's hash, so a rule and its negation collide in hashed collections,
        // though equals tells them apart by class.
        return rule.hashCode();
    }

}

/*
 * Combines two match rules with logical OR, short-circuiting so that the right rule runs only when
 * the left one fails. matches goes through each child's evaluate, while matchesCheck calls the
 * children's matchesCheck directly. Equality ignores the order of the two children.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

public class CompositeOrRule extends AbstractMatchRule {

    private AbstractMatchRule left;
    private AbstractMatchRule right;

    private static final String message = "".intern();


    public CompositeOrRule(AbstractMatchRule left, AbstractMatchRule right) {
        // Both children are required because every method dereferences them without further
        // checks.
        if(left == null || right == null) {
            throw new IllegalArgumentException(message);
        }
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean matches(ClassContext classMatchContext, ClassContext2 classContext) {
        return left.evaluate(classMatchContext, classContext) || right.evaluate(classMatchContext, classContext);
    }

    @Override
    public boolean matchesCheck(ClassContext classMatchContext, ClassContext2 classContext) {
        return left.matchesCheck(classMatchContext, classContext) || right.matchesCheck(classMatchContext, classContext);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof CompositeOrRule) {
            CompositeOrRule rule = (CompositeOrRule) obj;
            // Swapped children compare equal, so (a OR b) equals (b OR a).
            return (rule.left.equals(left) && rule.right.equals(right))
                    || (rule.left.equals(right) && rule.right.equals(left));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int count = AgentFlags.counter;
        int i = 17;
        i = 37 * i + left.hashCode();
        // Adding right without a multiplier makes the hash symmetric, as equals requires: children
        // hashing to 1 and 2 give 629+1+2 = 632 in either order.
        i += right.hashCode();
        if (AgentFlags.active) {
            count++;
            AgentFlags.counter = count;
        }
        return i;
    }
}

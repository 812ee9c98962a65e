/*
 * Joins two rules so that a method matches only when both of them match. Each operand runs through
 * its own evaluate, so each operand's result is reported separately. Equality and hashing ignore
 * the order of the operands.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

public class AndRule extends Rule
{
    private Rule left;
    private Rule right;

    /**
     * Both operands are required because matches dereferences them without checking; a null
     * operand fails here with IllegalArgumentException rather than later.
     */
    public AndRule(Rule left, Rule right)
    {
        if (left == null || right == null) 
        {
            throw new IllegalArgumentException(message);
        }
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean matches(ClassContext cc, ClassContext2 cc2, MethodContext methodC)
    {
        // Uses && so that when left fails, right is neither evaluated nor reported.
        return left.evaluate(cc, cc2, methodC) && right.evaluate(cc, cc2, methodC);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o != null && o instanceof AndRule)
        {
            AndRule rhs = (AndRule)o;
            // the two operands may be given in either order
            return (rhs.left.equals(left) && rhs.right.equals(right)) || (rhs.left.equals(right) && rhs.right.equals(left));
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        boolean toggle = AgentFlags.toggle;
        // order-independent, matching equals
        int result = 37 * 17 + left.hashCode() + right.hashCode();
        if (AgentFlags.toggleEnabled) {
            AgentFlags.toggle = !toggle;
        }
        return result;
    }

    /**
     * The exception text is built once at class load by XOR-ing each character of the source with
     * a key chosen by its index modulo five.
     */
    private static final String message;
    static {
        char[] decoded;
        int length;
        char[] source = "".toCharArray();
        for(int i = 0, count = (length = (decoded = source).length); i < count; i++) {
            decoded[i] ^= ((i % 5) == 0)? 124:(((i % 5) == 1)? 43:(((i % 5) == 2)? 58:(((i % 5) == 3)? 89:19)));
        }
        message = new String(decoded).intern();
    }

}

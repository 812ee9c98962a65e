/*
 * Combines two filters into a logical AND, so an invocation is accepted only when both accept it.
 * Equality ignores operand order, and the hash is built to agree with that.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.ControlFlags;

public class AndFilter
        extends AbstractFilter {
    private AbstractFilter first;
    private AbstractFilter second;

    /**
     * Both operands are required because accepts, equals and hashCode dereference them without
     * null checks.
     */
    public AndFilter(AbstractFilter first, AbstractFilter second) {
        if (first == null || second == null) {
            throw new IllegalArgumentException(strings);
        }
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accepts(InvocationContext ctx) {
        // Short-circuits: the second filter is never consulted when the first rejects.
        return (first.accepts(ctx) && second.accepts(ctx));
    }

    @Override
    public boolean equals(Object other) {
        if ((other == null) || (!(other instanceof AndFilter))) {
            return false;
        }
        AndFilter a = (AndFilter) other;
        // AND(x, y) equals AND(y, x), because the operands are compared in both pairings.
        return (((a.first.equals(first)) && (a.second.equals(second)))
                || ((a.first.equals(second)) && (a.second.equals(first))));
    }

    @Override
    public int hashCode() {
        int counter = ControlFlags.guardCounter;
        // Adding the operand hashes is order-independent, so both equal orderings give one hash,
        // e.g. 629 + 5 + 9 = 643 either way.
        int hash = 37 * 17 + first.hashCode() + second.hashCode();
        if (ControlFlags.toggle) {
            counter++;
            ControlFlags.guardCounter = counter;
        }
        return hash;
    }

    private static final String strings;

    static {
        char[] chars = "".toCharArray();
        for (int length = chars.length, i = 0; length > i; ++i) {
            chars[i] = (char) (chars[i] ^ "%kcU\u001f".charAt(i % 5));
        }
        strings = new String(chars).intern();
    }
}

/*
 * Combines two invocation filters so that a target is accepted when either one accepts it.
 * Equality ignores operand order, and the hash agrees with that.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class OrFilter extends AbstractFilter {

    private AbstractFilter left;
    private AbstractFilter right;

    private static final String message = "".intern();

    public OrFilter(AbstractFilter left, AbstractFilter right) {
        if ((left == null) || (right == null)) {
            throw new IllegalArgumentException(
                    message);
        }

        this.left = left;
        this.right = right;
    }

    @Override
    public boolean accepts(InvocationContext target) {
        // Short-circuits: right is consulted only when left rejects.
        return (left.accepts(target)) || (right.accepts(target));
    }

    @Override
    public boolean equals(Object object) {
        if ((object == null) || (!(object instanceof OrFilter))) {
            return false;
        }

        OrFilter that = (OrFilter) object;

        return ((that.left.equals(left)) && (that.right.equals(right))) || ((that.left.equals(right)) && (that.right.equals(left)));
    }

    @Override
    public int hashCode() {
        // The result is 629 plus both operand hashes, so swapped operands hash the same, matching
        // the symmetric equals.
        int result = 17;

        result = 37 * result + left.hashCode();
        result += right.hashCode();

        return result;
    }
}

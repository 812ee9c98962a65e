/*
 * Combines two class matchers so that a class is accepted only when both accept it. Equality
 * ignores operand order, and the hash is built to agree with that.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class AndFilter2 extends BaseMatcher {

    private BaseMatcher left;
    private BaseMatcher right;

    /**
     * Both operands are required. A null on either side is rejected here, so matches, equals and
     * hashCode can dereference them without checks.
     */
    public AndFilter2(BaseMatcher left, BaseMatcher right) {
        if ((left == null) || (right == null)) {
            throw new IllegalArgumentException("".intern());
        }

        this.left = left;
        this.right = right;
    }

    @Override
    public boolean matches(ClassContext context) {
        // Short-circuits: right is evaluated only after left accepts.
        return (left.evaluate(context)) && (right.evaluate(context));
    }

    @Override
    public boolean equals(Object object) {
        if ((object == null) || (!(object instanceof AndFilter2))) {
            return false;
        }

        AndFilter2 that = (AndFilter2) object;

        return ((that.left.equals(left)) && (that.right.equals(right))) || ((that.left.equals(right)) && (that.right.equals(left)));
    }

    @Override
    public int hashCode() {
        // The result is 629 plus both operand hashes, so swapping the operands gives the same
        // value, as the symmetric equals needs. For example, hashes 1 and 2 give 632 in either
        // order.
        int result = 17;

        result = 37 * result + left.hashCode();
        result += right.hashCode();

        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("".intern());
        builder.append(left);
        builder.append("".intern());
        builder.append(right);
        builder.append("");
        return builder.toString();
    }
}

/*
 * Accepts a method invocation when its name and descriptor pair is one of the MethodSignature
 * values fixed at construction.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.Iterator;
import java.util.Set;

public class PairSetFilter extends AbstractFilter {

    private Set<MethodSignature> pairs;

    public PairSetFilter(MethodSignature[] pairs) {
        if (pairs == null) {
            throw new IllegalArgumentException(
                "".intern());
        }

        // A null array is rejected. The signatures are held as a set, so duplicates collapse.
        this.pairs = CollectionUtil.toSet(pairs);
    }

    @Override
    public boolean accepts(InvocationContext target) {
        // A new MethodSignature is built on each call from the target's name and descriptor, so
        // membership depends on MethodSignature's equals and hashCode.
        return pairs.contains(new MethodSignature(target.getName(), target.getDescriptor()));
    }

    @Override
    public boolean equals(Object object) {
        if ((object == null) || (!(object instanceof PairSetFilter))) {
            return false;
        }

        Set that = ((PairSetFilter) object).pairs;
        // Compares the signatures as sets, ignoring order: sizes must be equal and every signature
        // of the other must be present here.
        if (that.size() != pairs.size()) {
            return false;
        }
        for (Iterator itr = that.iterator(); itr.hasNext();) {
            if (!pairs.contains(itr.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines element hashes in iteration order. When AgentFlags.guardFlag is nonzero, only
        // the first element is included.
        int guard = AgentFlags.guardFlag;
        int result = 17;

        for (Iterator itr = pairs.iterator(); itr.hasNext();) {
            Object o = itr.next();
            result = 37 * result + o.hashCode();
            if (guard != 0) {
                break;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        int guard = AgentFlags.guardFlag;
        StringBuilder builder = new StringBuilder();
        builder.append("".intern());
        builder.append("".intern()).append(pairs);
        builder.append('}');

        String result = builder.toString();
        // A nonzero guardFlag also toggles AgentFlags.flag1 on every call.
        if (guard != 0) {
            AgentFlags.flag1 = !AgentFlags.flag1;
        }
        return result;
    }
}

/*
 * Records the inclusive source line ranges and extra names attached to one class and method pair,
 * and answers whether a line falls in a recorded range. Identity depends on the class and method
 * names only, so two instances for the same pair are equal in hash sets and maps regardless of
 * their ranges, names or owner.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MethodLineInfo {
    private final String className;
    private final String methodName;
    /**
     * XOR of both name hashes. Swapping the class and method names gives the same value, and
     * equals tells such pairs apart by comparing the names themselves.
     */
    private final int hash;
    private final List<int[]> lineRanges;
    private final Set<String> extraNames;
    final MethodRuleIndex owner;


    MethodLineInfo(MethodRuleIndex owner, String className, String methodName) {
        this.owner = owner;
        this.className = className;
        this.methodName = methodName;
        this.hash = className.hashCode() ^ methodName.hashCode();

        lineRanges = new ArrayList<int[]>();
        extraNames = new HashSet<String>();
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        boolean b = (this == obj);
        if (!b) {
            if (obj instanceof MethodLineInfo) {
                MethodLineInfo that = (MethodLineInfo) obj;
                b = this.hash == that.hash && this.className.equals(that.className) && this.methodName.equals(that.methodName);
            }
        }
        return b;
    }

    /**
     * Ranges are kept in insertion order and not merged, so overlapping or duplicate ranges are
     * allowed.
     */
    void addLineRange(int startLine, int endLine) {
        lineRanges.add(new int[]{startLine, endLine});
    }

    boolean containsLine(int line) {
        int flag = com.fenvetra.ee.agent.util.AgentFlags.loopMode;
        boolean b = false;
        for (int[] range : lineRanges) {
            if (line >= range[0] && line <= range[1]) {
                b = true;
                if (flag == 0) {
                    break;
                }
            }
            if (flag != 0) {
                break;
            }
        }
        return b;
    }

    void addExtraName(String extraName) {
        extraNames.add(extraName);
    }

    /**
     * Returns a new array on each call, in no fixed order; a name added more than once appears
     * only once.
     */
    String[] getExtraNames() {
        return extraNames.toArray(new String[extraNames.size()]);
    }

    static String getClassName(MethodLineInfo o) {
        return o.className;
    }

    static String getMethodName(MethodLineInfo o) {
        return o.methodName;
    }
}

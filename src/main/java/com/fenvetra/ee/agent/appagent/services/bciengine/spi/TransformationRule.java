/*
 * Pairs a MatchSpec target with the RuleVisitor listeners to notify when it matches. Identity
 * comes from the target alone: equals and hashCode ignore the listeners, so rules with the same
 * target collapse into one entry in a hashed set. Both constructors reject null arguments.
 * toString builds its text from the target once and caches it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.util.collections.HashUtil;

import java.util.ArrayList;
import java.util.List;

public class TransformationRule {

    private List<RuleVisitor> listeners;
    private MatchSpec target;
    private String cachedDescription;

    private static final String[] TEXT = {
            decode(""),
            decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int[] key = {53, 90, 124, 2, 7};
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Keeps a reference to the caller's list without copying it, so later changes to that list
     * show up in getListeners.
     */
    public TransformationRule(MatchSpec target, List<RuleVisitor> listeners) {
        if (target == null || listeners == null) {
            throw new IllegalArgumentException(TEXT[1]);
        }
        this.target = target;
        this.listeners = listeners;
    }

    /**
     * Wraps the single listener in a new ArrayList that belongs to this rule.
     */
    public TransformationRule(MatchSpec target, RuleVisitor listener) {
        if (target == null || listener == null) {
            throw new IllegalArgumentException(TEXT[1]);
        }

        this.target = target;
        listeners = new ArrayList<RuleVisitor>();
        listeners.add(listener);
    }

    public MatchSpec getTarget() {
        return target;
    }

    public List<RuleVisitor> getListeners() {
        return listeners;
    }


    /**
     * Two rules with the same target are equal even if their listener lists differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TransformationRule)) {
            return false;
        }
        TransformationRule mr = (TransformationRule) obj;
        return target.equals(mr.getTarget());
    }

    @Override
    public int hashCode() {
        return HashUtil.hashOf(target);
    }

    /**
     * Built on the first call from the target's own toString and reused afterwards.
     */
    @Override
    public String toString() {
        if (cachedDescription == null) {
            cachedDescription = new StringBuilder(TEXT[0]).append(target.toString()).append("").toString();
        }
        return cachedDescription;
    }
}

/*
 * Wraps a StringMatch for use as a hash key. The constructor stores a new StringMatch built from
 * the given type and pattern, and equals and hashCode go through that stored match.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.HashUtil;

public class StringMatchKey {

    private StringMatch match;

    public StringMatchKey(StringMatch match) {
        // A null argument or a null pattern throws NullPointerException here.
        this.match = new StringMatch(match.getMatchType(), match.getMatchPattern().replace("", ""));
    }

    public StringMatch getMatch() {
        return match;
    }

    /**
     * Overrides {@link Object#equals(Object)}
     */
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false, while a subclass instance
        // can still compare equal.
        if (o instanceof StringMatchKey) {
            StringMatchKey key = (StringMatchKey)o;
            return match.equals(key.getMatch());
        } else {
            return false;
        }
    }

    /**
     * Calculates the hashcode
     */
    public int hashCode() {
        return HashUtil.hash(match);
    }

    /**
     * Description of this object
     */
    public String toString() {
        return prefix + match;
    }

    private static final String prefix = "".intern();

}

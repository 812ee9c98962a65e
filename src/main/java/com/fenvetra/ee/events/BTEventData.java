/*
 * Extends AgentEventData with a set of btIDs, sent as proto field 2, which the six-argument
 * constructor seeds with one ID and addBtID grows afterwards. The equals and hashCode methods
 * combine the parent's result with the set's contents, so two events match only when both the
 * inherited state and the btIDs sets agree. toString puts the described ID set between two strings
 * unmasked at class load, ahead of the parent's text.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@ProtoFile
public class BTEventData extends AgentEventData implements SingularitySerializable {

    @ProtoExclude
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private Set<Long> btIDs = new HashSet<Long>(1,1);
    
    public BTEventData(
        long eventID,
        NotificationSeverity severity,
        EventType eventType,
        Map<String, String> dictionary,
        String summaryMessage,
        long btID) {
        super(eventID, severity, eventType, dictionary, summaryMessage);
        addBtID(btID);
    }
    
    public BTEventData(
        long eventID,
        NotificationSeverity severity,
        EventType eventType,
        Map<String, String> dictionary,
        String summaryMessage) {
        super(eventID, severity, eventType, dictionary, summaryMessage);
    }

    public BTEventData() {
        super();
    }

    public void addBtID(long btID) {
        // Throws NullPointerException if setBtIDs stored null.
        this.btIDs.add(btID);
    }
    
    public Set<Long> getBtIDs() {
        // Returns the live set, so changes made by callers alter this event and its hash code.
        return btIDs;
    }

    public void setBtIDs(Set<Long> btIDs) {
        this.btIDs = btIDs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing classes exactly means an instance of a subclass never equals a plain
        // BTEventData.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        BTEventData that = (BTEventData) o;

        return CollectionEquality.equal(btIDs, that.btIDs);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + super.hashCode();
        // Each step multiplies by 37, giving 37 * (37 * 17 + parentHash) + setHash.
        result = 37 * result + CollectionUtil.hashCollection(btIDs);
        return result;
    }
    
    private static final String strings[] = {decode(""), //$NON-NLS-1$
                                             decode("")}; //$NON-NLS-1$

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters. For example, index 7 gives 7 % 5 = 2 and so
            // uses 73.
            switch (i % 5) {
                case 0:
                    mask = 104;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 24;
                    break;
                default:
                    mask = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal unmasked strings share one instance.
        return new String(chars).intern();
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append(strings[0]).append(CollectionUtil.describe(btIDs)).append(strings[1]);
        // This class's own text comes first, and the parent's description follows it.
        return b.toString() + super.toString();
    }

}

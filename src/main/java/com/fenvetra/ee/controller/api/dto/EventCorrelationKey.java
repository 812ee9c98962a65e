/*
 * Pairs a correlation type with a string value, and both equals and hashCode are based on that
 * pair, so keys behave as values in sets and maps. The static helper folds an array of keys into a
 * map from each type to the set of distinct values seen for it. toString labels the two parts with
 * text from a string table that is built when the class loads.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.EventCorrelationType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EventCorrelationKey implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both fields take part in equals and hashCode, so changing either one after the key is stored
     * in a HashSet or HashMap leaves it in the wrong bucket.
     */
    private EventCorrelationType correlationType;
    private String correlationValue;

    public EventCorrelationType getCorrelationType() {
        return correlationType;
    }

    public void setCorrelationType(EventCorrelationType correlationType) {
        this.correlationType = correlationType;
    }

    public String getCorrelationValue() {
        return correlationValue;
    }

    public void setCorrelationValue(String correlationValue) {
        this.correlationValue = correlationValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof EventCorrelationKey) {
            EventCorrelationKey key = (EventCorrelationKey)obj;
            // Types are compared with ==, so two null types count as equal, and non-null types
            // match only when they are the same object.
            if (getCorrelationType() == key.getCorrelationType()) {
                // A null value equals only another null value; otherwise String.equals decides.
                // For example, two keys of the same type that both hold "x" are equal.
                if (getCorrelationValue() == null) {
                    return key.getCorrelationValue() == null;
                } else {
                    return getCorrelationValue().equals(key.getCorrelationValue());
                }
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the 17/37 combining scheme, and a null part contributes 0. A key with both parts
        // null hashes to 37*17 = 629, then 37*629 = 23273.
        int hash = 17;
        hash = 37 * hash + (getCorrelationType() == null ? 0 : getCorrelationType().hashCode());
        hash = 37 * hash + (getCorrelationValue() == null ? 0 : getCorrelationValue().hashCode());
        return hash;
    }

    @Override
    public String toString() {
        return strings[1] + getCorrelationType() + strings[0] + getCorrelationValue() + "";
    }

    /**
     * Returns an empty map for a null array. Each key's value goes into the set for its type, so
     * duplicates collapse: (T1,"a"), (T1,"a"), (T2,"b") gives {T1=[a], T2=[b]}. A null type
     * becomes a null map key and a null value a null set element, both of which HashMap and
     * HashSet accept, but a null element in the array throws NullPointerException.
     */
    public static Map<EventCorrelationType, Set<String>> convertCorrelationKeysToMap(EventCorrelationKey[] ckeys){
        Map<EventCorrelationType, Set<String>> correlationMap = new HashMap<EventCorrelationType, Set<String>>();
        if (ckeys != null){
            for (EventCorrelationKey key : ckeys){
                Set<String> vals = correlationMap.get(key.getCorrelationType());
                if (vals == null){
                    vals = new HashSet<String>();
                    correlationMap.put(key.getCorrelationType(), vals);
                }
                vals.add(key.getCorrelationValue());
            }
        }
        return correlationMap;
    }

    /**
     * Filled by the static block below and read only by toString, which puts entry 1 before the
     * type and entry 0 before the value.
     */
    private static final String[] strings;
    // Decodes the XOR-encoded string table
    static {
        String[] str = new String[2];
        char[] ch;
        char[] ch2;
        char[] ch3;
        int i;
        char[] ch4;
        int i2;
        int index;
        ch = "".toCharArray();
        i = ch.length;
        ch2 = ch;
        for (index = 0; index < i; index = index + 1) {
            ch2[index] = (char) (ch2[index] ^ (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 68 : 40 : 100 : 8 : 19));
        }
        str[0] = new String(ch2).intern();
        ch3 = "".toCharArray();
        i2 = ch3.length;
        ch4 = ch3;
        for (index = 0; index < i2; index++) {
            ch4[index] = (char) (ch4[index] ^ (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 68 : 40 : 100 : 8 : 19));
        }
        str[1] = new String(ch4).intern();
        strings = str;
    }
}

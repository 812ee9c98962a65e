/*
 * Describes one condition on a JMS message property: the property name, its JMS type, how to
 * match, and a string-match rule for the value. equals compares the name with equals, the type and
 * match type by reference, and the value with null handling. The hash combines the same four
 * fields, is computed once and is cached in a transient field. MessageMatchRule and
 * MessageContentMatchData keep arrays of these objects.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * This DTO class represents a Match rule for matching JMS message property
 * values
 * 
 */
public class MessagePropertyMatchData implements SingularitySerializable {

    private static final long serialVersionUID = -7140054542265742665L;

    private String name;

    private JMSPropertyType type;

    private PropertyMatchType matchType;

    /* String Matching Rule to match to property value */
    private StringMatch value;

    private transient Integer hashCode;
    private static final String[] LABELS = new String[]{ "" , "" , "" , "" };

    public void setName(String name) {
        this.name = name;
    }

    public void setType(JMSPropertyType type) {
        this.type = type;
    }

    public void setMatchType(PropertyMatchType matchType) {
        this.matchType = matchType;
    }

    public void setValue(StringMatch value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public JMSPropertyType getType() {
        return type;
    }

    public PropertyMatchType getMatchType() {
        return matchType;
    }

    public StringMatch getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof  MessagePropertyMatchData)) {
            return false;
        }
        MessagePropertyMatchData other = (MessagePropertyMatchData) obj;
        // The name is dereferenced directly, so equals expects this instance to have a non-null
        // name.
        if (!name.equals(other.getName())) {
            return false;
        }
        if (type != other.getType()) {
            return false;
        }
        if (matchType != other.getMatchType()) {
            return false;
        }
        // A null value equals only a null value; otherwise the value's own equals decides.
        if (value != null) {
            if (!value.equals(other.getValue())) {
                return false;
            }
        } else {
            if (other.getValue() != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        if (hashCode == null) {
            hashCode = calculateHashCode(name, type, matchType, value);
        }
        return hashCode;
    }

    /**
     * Uses the same 17/37 fold as the other match data classes. With name hash n and every other
     * field null the result is 629+n, and each further non-null field multiplies the total by 37
     * before adding its hash.
     */
    private static int calculateHashCode(Object... data) {
        int result = 17;
        for (Object d : data) {
            if (d != null) {
                result = 37 * result + d.hashCode();
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // The labels are placed in index order 3, 1, 0, 2 ahead of the name, type, match type and
        // value.
        return LABELS[3] + name + LABELS[1] + type + LABELS[0]
                + matchType + LABELS[2] + value + "";
    }

}

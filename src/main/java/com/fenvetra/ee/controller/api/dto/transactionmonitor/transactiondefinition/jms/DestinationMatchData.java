/*
 * Describes a JMS destination to match by pairing a destination type with a string-match rule on
 * the destination name. Both are set through the constructor or the setters. Equality compares the
 * type by reference and the name rule with its own equals. The hash is built from the same two
 * fields on the first call and then reused for the life of the instance.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * This class represents the data used to match a JMS Destination entity
 * 
 */
public class DestinationMatchData implements SingularitySerializable {

    private static final long serialVersionUID = -580923667109914722L;

    private MessageDestinationType destinationType;

    private StringMatch destinationNameData;

    /**
     * Transient cache for hashCode. It is null until the first call, and null again after
     * deserialization, so the value is then recomputed.
     */
    private transient Integer hashCode;
    private static final String LABELS = "".intern();

    public DestinationMatchData(MessageDestinationType destinationType,
            StringMatch destinationNameData) {
        super();
        this.destinationType = destinationType;
        this.destinationNameData = destinationNameData;
    }

    public DestinationMatchData() {
        super();
    }

    public void setDestinationType(MessageDestinationType destinationType) {
        this.destinationType = destinationType;
    }

    public void setDestinationNameData(StringMatch destinationNameData) {
        this.destinationNameData = destinationNameData;
    }

    public MessageDestinationType getDestinationType() {
        return destinationType;
    }

    public StringMatch getDestinationNameData() {
        return destinationNameData;
    }

    @Override
    public int hashCode() {
        if (hashCode == null) {
            hashCode = calculateHashCode(destinationType, destinationNameData);
        }
        return hashCode;
    }

    /**
     * Starts from 17 and, for each non-null value, multiplies the running total by 37 and adds
     * that value's hash; nulls are skipped. With both fields set to hashes a and b the result is
     * 37*(629+a)+b, and with only the name rule set to hash h it is 629+h.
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
    public boolean equals(Object obj) {
        if (!(obj instanceof  DestinationMatchData)) {
            return false;
        }
        DestinationMatchData other = (DestinationMatchData) obj;
        // The type is compared with ==, so both sides must hold the same instance or both be null.
        return (destinationType == other.getDestinationType() &&
                destinationNameData.equals(other.getDestinationNameData()));
    }

    @Override
    public String toString() {
        return LABELS + destinationType + "" + destinationNameData;
    }

}

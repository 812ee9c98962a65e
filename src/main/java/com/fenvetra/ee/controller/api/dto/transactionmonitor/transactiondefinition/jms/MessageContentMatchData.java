/*
 * Holds the rule for matching a JMS message body, where the message type selects whether a
 * text-match rule or an array of property rules applies. equals first requires the same type, then
 * compares only the part that type selects: the text rule for TEXT or the array for MAP. The hash
 * covers all three fields. It is computed on first use and cached in a transient field.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionUtil;

/**
 * This class represents the data used to match a JMS message content.
 * 
 */
public class MessageContentMatchData implements SingularitySerializable {

    private static final long serialVersionUID = -586939554824469935L;

    private MessageType messageMatchType;

    private MessagePropertyMatchData[] mapMessageMatchData;

    private StringMatch textMessageMatchData;

    private transient Integer hashCode;
    private static final String LABELS = "".intern();

    public void setMapMessageMatchData(
            MessagePropertyMatchData[] mapMessageMatchData) {
        this.mapMessageMatchData = mapMessageMatchData;
    }

    public void setTextMessageMatchData(StringMatch textMessageMatchData) {
        this.textMessageMatchData = textMessageMatchData;
    }

    public MessagePropertyMatchData[] getMapMessageMatchData() {
        return mapMessageMatchData;
    }

    public StringMatch getTextMessageMatchData() {
        return textMessageMatchData;
    }

    public MessageType getMessageMatchType() {
        return messageMatchType;
    }

    public void setMessageMatchType(MessageType messageType) {
        this.messageMatchType = messageType;
    }

    @Override
    public int hashCode() {
        if (hashCode == null) {
            // CollectionUtil.arrayHashCode first reduces the array to a single int. That int is
            // boxed and folded like the other values: each non-null value multiplies the running
            // total by 37 and adds its hash. A null type or a null text rule is skipped.
            hashCode = calculateHashCode(messageMatchType, CollectionUtil.arrayHashCode(mapMessageMatchData),
                    textMessageMatchData);
        }
        return hashCode;
    }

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
        if (!(obj instanceof  MessageContentMatchData)) {
            return false;
        }
        MessageContentMatchData other = (MessageContentMatchData) obj;
        // Types are compared by reference first. A mismatch, including null against non-null,
        // returns before any content is examined.
        if (messageMatchType != other.getMessageMatchType()) {
            return false;
        }
        if (messageMatchType == MessageType.TEXT) {
            return textMessageMatchData.equals(other.getTextMessageMatchData());
        } else if (messageMatchType == MessageType.MAP) {
            return CollectionUtil.arrayEquals(mapMessageMatchData, other.getMapMessageMatchData());
        } else {
            // Any type other than TEXT or MAP makes the result false, and that includes a null
            // type on both sides.
            return false;
        }
    }

    @Override
    public String toString() {
        // The map array is left out, so the string is LABELS joined with the type and the text
        // rule only.
        return LABELS + messageMatchType + "" + textMessageMatchData;
    }

}

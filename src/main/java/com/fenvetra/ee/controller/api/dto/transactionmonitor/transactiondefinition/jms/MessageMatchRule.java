/*
 * Defines one JMS message match rule that combines optional conditions on the correlation ID, the
 * message properties, the destination and the message content; any of them may be null. Equality
 * and hashing handle nulls across all four fields, and the property array goes through collection
 * helpers. The nested DestinationMatchData and MessageContentMatchData supply their own equals and
 * hashCode. The class extends IMatchPointRule and adds only these fields and the object methods.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.CollectionUtils;

/**
 * DTO to define a message matching rule.
 * 
 */
public class MessageMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = -970772944362844002L;

    private StringMatch jmsCorrelationID;

    private MessagePropertyMatchData[] messageProperties;

    private DestinationMatchData destination;

    private MessageContentMatchData messageContent;

    /**
     * @return the jmsCorrelationID
     */
    public StringMatch getJmsCorrelationID() {
        return jmsCorrelationID;
    }

    /**
     * @param jmsCorrelationID
     *            the jmsCorrelationID to set
     */
    public void setJmsCorrelationID(StringMatch jmsCorrelationID) {
        this.jmsCorrelationID = jmsCorrelationID;
    }

    /**
     * @return the messageProperties
     */
    public MessagePropertyMatchData[] getMessageProperties() {
        return messageProperties;
    }

    /**
     * @param messageProperties
     *            the messageProperties to set
     */
    public void setMessageProperties(MessagePropertyMatchData[] messageProperties) {
        this.messageProperties = messageProperties;
    }

    /**
     * @return the destination
     */
    public DestinationMatchData getDestination() {
        return destination;
    }

    /**
     * @param destination
     *            the destination to set
     */
    public void setDestination(DestinationMatchData destination) {
        this.destination = destination;
    }

    /**
     * @return the messageContent
     */
    public MessageContentMatchData getMessageContent() {
        return messageContent;
    }

    /**
     * @param messageContent
     *            the messageContent to set
     */
    public void setMessageContent(MessageContentMatchData messageContent) {
        this.messageContent = messageContent;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MessageMatchRule)) {
            return false;
        }
        MessageMatchRule other = (MessageMatchRule) obj;
        // All four conditions must match. Through safeEquals, a null on one side matches only a
        // null on the other, while CollectionEquality.arraysEqual compares the property arrays.
        return
                safeEquals(jmsCorrelationID, other.getJmsCorrelationID())
                && CollectionEquality.arraysEqual(messageProperties, other.getMessageProperties())
                && safeEquals(destination, other.getDestination())
                && safeEquals(messageContent, other.getMessageContent());
    }

    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31 starting from zero, and each null field adds 0. For
        // example, with only a destination of hash d set, the steps run 0, 0, d, 31*d, so the
        // result is 31*d.
        int result = (jmsCorrelationID != null ? jmsCorrelationID
                .hashCode() : 0);
        result = 31
                * result
                + (messageProperties != null ? CollectionUtils
                        .arrayHashCode(messageProperties) : 0);
        result = 31 * result + (destination != null ? destination.hashCode() : 0);
        result = 31 * result
                + (messageContent != null ? messageContent.hashCode() : 0);
        return result;
    }

    /**
     * Returns true when both are null or when a.equals(b) holds, so equals is never called on a
     * null a. When a is non-null and b is null, the outcome is left to a's equals.
     */
    private boolean safeEquals(Object a, Object b) {
        if (a != null) {
            if (!a.equals(b)) {
                return false;
            }
        } else {
            if (b != null) {
                return false;
            }
        }
        return true;
    }

    private static final String[] LABELS = new String[] {
        "" ,
        "" ,
        ""
    };

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // Each property rule is appended with LABELS[0] in front, and a null array adds nothing.
        // The destination and then the content follow, each with its own label. The correlation ID
        // does not appear in the string.
        if (getMessageProperties() != null) {
            for (MessagePropertyMatchData data : getMessageProperties()) {
                buf.append(LABELS[0]).append(data).append("");
            }
        }
        buf.append(LABELS[2]).append(destination).append("");
        buf.append(LABELS[1]).append(getMessageContent()).append("");
        return buf.toString();
    }
}

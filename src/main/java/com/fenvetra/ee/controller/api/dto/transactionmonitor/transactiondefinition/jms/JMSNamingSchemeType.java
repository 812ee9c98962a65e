/*
 * Four ways to name a JMS transaction, from destination to correlation ID.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

public enum JMSNamingSchemeType
{
    DESTINATION_NAME,
    MESSAGE_PROPERTY,
    MAP_MESSAGE_PROPERTY,
    CORRELATION_ID
}

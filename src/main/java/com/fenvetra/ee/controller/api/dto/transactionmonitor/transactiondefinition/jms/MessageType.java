/*
 * Two JMS message kinds, TEXT and MAP.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

public enum MessageType
{
    TEXT,
    MAP
}

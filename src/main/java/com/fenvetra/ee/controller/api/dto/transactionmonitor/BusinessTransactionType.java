/*
 * Declares no constants, so only null can be held in it.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public enum BusinessTransactionType
{
}

/*
 * Declares no methods; it types the boot side's transaction context.
 */
package com.fenvetra.ee.agent.appagent.boot.transactionmonitor;

public interface IBootTransactionContext {
}

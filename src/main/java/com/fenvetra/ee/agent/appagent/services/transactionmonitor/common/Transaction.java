package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The transaction the current thread is running in.
 */
public interface Transaction {
}

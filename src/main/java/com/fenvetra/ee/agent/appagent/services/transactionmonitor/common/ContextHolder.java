package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.Transaction;

/**
 * Stores and returns the current transaction context.
 */
public interface ContextHolder {
    void setContext(Transaction context);

    Transaction getContext();
}

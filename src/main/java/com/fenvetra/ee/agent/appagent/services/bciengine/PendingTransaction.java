package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext;

/**
 * The state an inline interceptor keeps for one call between its start and its end.
 */
class PendingTransaction {
    final AbstractInlineInterceptor interceptor;
    final Object[] params;
    long startTime;
    byte[] payload;
    int length;
    IBootTransactionContext transactionContext;

    PendingTransaction(AbstractInlineInterceptor interceptor, Object[] params) {
        this.interceptor = interceptor;
        this.params = params;
        this.length = params == null ? 0 : params.length;
    }
}

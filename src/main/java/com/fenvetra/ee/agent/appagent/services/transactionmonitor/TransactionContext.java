package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;

/**
 * The transaction monitor as the boot side sees it (BootExtension.getTransactionMonitor()).
 */
public interface TransactionContext
{
    InstrumentationService getInstrumentationService();

    /** Nesting depth of one interceptor class at which a transform counts as re-entrant. */
    int getReentryDepth();

    /** Whether the monitor scans and re-instruments classes (a state name). */
    String getState();

    /** The request scope of the current thread, or null. */
    RequestScope getCurrentRequestScope();
}

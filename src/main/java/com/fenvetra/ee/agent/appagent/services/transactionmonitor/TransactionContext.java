package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;

/**
 * The transaction monitor as the boot side sees it (BootExtension.getTransactionMonitor()).
 */
public interface TransactionContext
{
    /**
     * The instrumentation service the boot side reaches through the monitor.
     */
    InstrumentationService getInstrumentationService();

    /** How many transforms with one interceptor class are done before more count as re-entrant. */
    int getReentryDepth();

    /** Whether the monitor scans and re-instruments classes (a state name). */
    String getState();

    /** The request scope of the current thread, or null. */
    RequestScope getCurrentRequestScope();
}

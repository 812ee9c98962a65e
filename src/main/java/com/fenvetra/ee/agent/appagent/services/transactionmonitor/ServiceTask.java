/*
 * Scheduled task that calls refreshScan on its TransactionClassScanner on each run; the second
 * constructor argument is ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.ScheduledTask;

class ServiceTask
        implements ScheduledTask
{

    public void run()
    {
        service.refreshScan();
    }

    ServiceTask(final TransactionClassScanner singularityService, final Object unused)
    {
        service = singularityService;
    }

    final TransactionClassScanner service;
}

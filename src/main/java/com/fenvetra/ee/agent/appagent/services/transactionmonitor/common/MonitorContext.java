package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Context of the monitor an interceptor reports to.
 */
public interface MonitorContext {
}

package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * A running count read by the transaction monitor to see whether anything changed since it last looked.
 */
public interface MetricCounter {

    /**
     * Callers compare it with the value they read before; only a change matters.
     */
    int readCount();
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * Kinds of errors.
 */
public enum ErrorType {
    /**
     * The only kind here: errors of the agent itself, such as a bound's first refusal (see
     * Bounds).
     */
    AGENT_INTERNAL_ERROR
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * A Throwable which doesn't fill in the stack trace.
 * @see #fillInStackTrace()
 */
public class LightweightThrowable extends Throwable {
    public LightweightThrowable(String description) {
        super(description);
    }

    /**
     * The stack trace is not filled in when a LightweightThrowable is created.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}

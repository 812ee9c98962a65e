package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Contract for services which needs to be cleanly disposed
 */
public interface Disposable {
    /**
     * Disposes the service and frees up its resources
     */
    public void dispose();
}

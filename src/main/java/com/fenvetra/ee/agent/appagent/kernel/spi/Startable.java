package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Contract for services which need to be started
 */
public interface Startable {
    /**
     * Start the service
     */
    public void start();
}

package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Thrown when a rule's interceptor would be applied while its own transformation is still running.
 */
public class ReentryException extends Exception {

    /**
     * Checked, so code applying a rule must handle the reentry case.
     */
    public ReentryException(String message) {
        super(message);
    }
}

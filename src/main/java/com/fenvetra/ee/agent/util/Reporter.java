package com.fenvetra.ee.agent.util;

/**
 * Receives the objects that ReflectiveInstanceLoader obtained from a configured class and method.
 */
public interface Reporter {

    /**
     * reportedOn is the obtained object; className and methodName name the configured source.
     */
    void report(Object reportedOn, String className, String methodName);
}

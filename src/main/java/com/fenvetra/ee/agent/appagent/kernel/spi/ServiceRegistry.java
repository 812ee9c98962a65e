/*
 * Keeps one static ServiceStatus. Constructing any subclass stores the new object, and setInstance
 * can replace it at any later time, so the last write wins.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Holds the shared ServiceStatus instance.
 */
public class ServiceRegistry {
    protected ServiceRegistry() {
        // The cast requires every subclass to implement ServiceStatus; otherwise construction
        // fails with ClassCastException.
        instance = (ServiceStatus) this;
    }

    private static ServiceStatus instance;

    public static void setInstance( ServiceStatus boot) {
        instance = boot;
    }

    public static ServiceStatus getInstance() {
        return instance;
    }
}

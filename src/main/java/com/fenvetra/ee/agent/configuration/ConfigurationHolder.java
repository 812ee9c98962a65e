package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.util.logging.Logger2;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.SchedulerService;

/**
 * Where the agent's classes find the scheduling components; the kernel installs them with setDelegate.
 */
public class ConfigurationHolder {

    private static volatile AgentConfiguration delegate;

    public static void setDelegate(AgentConfiguration configuration) {
        delegate = configuration;
    }

    public static AgentConfiguration getDelegate() {
        return delegate;
    }

    public static Scheduler getServiceComponent() {
        // The volatile is read once, so a concurrent setDelegate can't swap it between the null
        // check and the call.
        AgentConfiguration configuration = delegate;
        // Null until the kernel has called setDelegate.
        return configuration == null ? null : configuration.getServiceComponent();
    }

    public static Scheduler getScheduler() {
        return getServiceComponent();
    }

    public static SchedulerService getExecutorComponent() {
        AgentConfiguration configuration = delegate;
        return configuration == null ? null : configuration.getExecutorComponent();
    }

    /**
     * Readies the executor for use: its pool size, the logger it reports through, and resumes it.
     */
    public static void resetLogLimit(int poolSize, Logger2 logger) {
        SchedulerService executor = getExecutorComponent();
        // Does nothing until a configuration with an executor is installed.
        if (executor != null) {
            // Logger and pool size are set before resume, so the executor runs with them from its
            // first resumed task.
            executor.setLogger(logger);
            executor.setPoolSize(poolSize);
            executor.resume();
        }
    }
}

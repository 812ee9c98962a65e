package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.SchedulerService;

/**
 * The agent's shared scheduling components: the scheduler its services time their tasks on
 * and the executor the class transformations run on.
 */
public class AgentConfiguration {

    private final Scheduler serviceComponent;
    private final SchedulerService executorComponent;

    /**
     * Either component may be null; shutdown and ConfigurationHolder check the executor for null
     * before using it.
     */
    public AgentConfiguration(Scheduler serviceComponent, SchedulerService executorComponent) {
        this.serviceComponent = serviceComponent;
        this.executorComponent = executorComponent;
    }

    public Scheduler getServiceComponent() {
        return serviceComponent;
    }

    public SchedulerService getExecutorComponent() {
        return executorComponent;
    }

    /**
     * Holds the executor's tasks until it is reset for use again.
     */
    public void shutdown() {
        if (executorComponent != null) {
            // Pausing rather than stopping lets ConfigurationHolder.resetLogLimit resume this same
            // executor later.
            executorComponent.pause();
        }
    }
}

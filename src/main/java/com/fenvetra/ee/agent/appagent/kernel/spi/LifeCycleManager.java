package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.apm.appagent.api.IEndUserMonitoringDelegate;
import com.fenvetra.apm.appagent.api.IMetricAndEventReporter;

import java.util.Map;
import java.util.Observer;

public interface LifeCycleManager{
    public Map<String, AgentService> getApplicationRegistry();
    public Map<String, AgentService> getComponentRegistry();

    /**
     * Gets the event notifier which can publish events.
     * @return Event notifier
     */
    EventReporter getEventReporter();

    MetricManager getMetricGenerator();

    IMetricAndEventReporter getMetricAndEventReporter();

    public void shutdownComponent(String key);

    /**
     * Attempts to start all agent services.
     */
    public void startAll();

    /**
     * Attempts to stop all agent services.
     */
    public void stopAll();

    void reset();

    IEndUserMonitoringDelegate getEndUserMonitoringDelegate();

    void addObserver(Observer observer);

    void removeObserver(Observer observer);

    InstrumentationContext getLifeCycleState();
}

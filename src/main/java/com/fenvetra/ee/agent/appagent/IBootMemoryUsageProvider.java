package com.fenvetra.ee.agent.appagent;

public interface IBootMemoryUsageProvider {
    /** @return false when there is no room left for the classes a retransformation defines */
    boolean isPermGenAvailableForRetransform();
}

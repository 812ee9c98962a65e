/*
 * Lets a component's repeat period change at runtime; the deadlock detectors read the value as
 * seconds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public interface IntervalConfigurable
{

    public abstract void setInterval(int i);
}

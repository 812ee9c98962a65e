/*
 * An empty interface that asks nothing of the types implementing it.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface MetricListener
{
}

package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface ConfigurationEvent
{
}

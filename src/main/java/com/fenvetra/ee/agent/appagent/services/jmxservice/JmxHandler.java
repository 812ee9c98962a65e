package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.util.Map;

/**
 * Contract for a JMX handler: string metadata setter, start and stop.
 */
public interface JmxHandler {

    public void setMetadata(Map<String, String> metadata);

    public void start();

    public void stop();

}

/*
 * Entry contract for the agent core: it is initialised with an install directory, a version, an
 * Instrumentation and an agent type, then exposes its IKernel and status flags, and is released
 * through dispose.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.controller.api.constants.AgentType;

import java.lang.instrument.Instrumentation;

/**
 * Provides access to the agent kernel
 */
public interface AgentCore extends Disposable {
    void initialize( String installDir, String version, Instrumentation instrumentation, AgentType agentType);

    IKernel getKernel();

    String getAgentVersion();

    public String getAgentName();

    boolean isEnabled();

    String getAgentType();

    boolean isStarted();

    boolean isInitialized();
}

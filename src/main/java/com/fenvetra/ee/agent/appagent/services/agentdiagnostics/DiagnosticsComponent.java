package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

/**
 * Marks a part of the agent diagnostics.
 */
public interface DiagnosticsComponent {
}

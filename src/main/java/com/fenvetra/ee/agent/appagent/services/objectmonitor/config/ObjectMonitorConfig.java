package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.DiagnosticsState;

/**
 * Whether objects are monitored: they are unless the agent diagnostics are stopping.
 */
public class ObjectMonitorConfig {

    /**
     * Read on each call, so monitoring stops as soon as the diagnostics start stopping.
     */
    public static boolean isEnabled() {
        return !DiagnosticsState.getStopping();
    }
}

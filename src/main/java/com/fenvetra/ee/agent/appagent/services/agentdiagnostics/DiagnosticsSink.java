/*
 * Agent service contract for receiving a diagnostic entry together with a map of variables, plus a
 * separate flush call.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.spi.ExtendedAgentService;

import java.util.Map;

public abstract interface DiagnosticsSink
        extends ExtendedAgentService, DiagnosticsComponent
{
    public abstract void submit(DiagnosticEntry diagnosticEntry, Map variables);
    public abstract void flush();
}

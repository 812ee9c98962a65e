package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.util.javaspecific.ScheduledTask;

/**
 * Simple task to update the count of tracked objects in the manager.
 */
class CountUpdateTask implements ScheduledTask {
    final DiagnosticsManager owner;

    CountUpdateTask(DiagnosticsManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DiagnosticsManager.getTrackedCount().set(DiagnosticsManager.getCreatedObjects().size() +
                DiagnosticsManager.getRegisteredObjects().size() + DiagnosticsManager.getNamedObjects(owner).size());
    }
}

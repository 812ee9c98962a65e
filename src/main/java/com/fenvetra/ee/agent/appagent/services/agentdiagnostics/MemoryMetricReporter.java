package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.memory.MemoryManager;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Periodically sizes the tracked objects (created, registered and named) with the memory calculator and logs
 * their sizes; with a name filter, only the objects whose reported name is in it. Sizes at most the sample
 * count of objects a run, and none while diagnostics are stopping.
 */
class MemoryMetricReporter implements ScheduledTask {
    private static final Logger LOG = Logger.getLogger(MemoryMetricReporter.class.getName());

    /**
     * Order matters: the sample budget is spent on created objects first, then registered, then
     * named.
     */
    private final Map<Object, String>[] tracked;
    private final Set<String> nameFilter;
    private final MemoryManager memoryManager;

    @SuppressWarnings("unchecked")
    MemoryMetricReporter(AgentContext kernel, Map<Object, String> created, Map<Object, String> registered,
                         Map<Object, String> named, Set<String> nameFilter, MemoryManager memoryManager) {
        this.tracked = new Map[]{created, registered, named};
        this.nameFilter = nameFilter;
        this.memoryManager = memoryManager;
    }

    public void run() {
        if (DiagnosticsState.getStopping()) {
            return;
        }
        // One budget is shared across all three maps. For example, with a count of 5, 3 matching
        // created objects and 4 registered ones, all 3 created and 2 registered objects are sized.
        // A count of 0 or less sizes nothing.
        int samples = DiagnosticsState.getSampleCount();
        for (Map<Object, String> objects : tracked) {
            // Iterates a copy, so the sizing loop does not walk the live map.
            List<Map.Entry<Object, String>> entries = new ArrayList<Map.Entry<Object, String>>(objects.entrySet());
            for (Map.Entry<Object, String> entry : entries) {
                String name = entry.getValue();
                // An empty filter lets every name through.
                if (!nameFilter.isEmpty() && !nameFilter.contains(name)) {
                    continue;
                }
                if (samples-- <= 0) {
                    return;
                }
                long size = memoryManager.getCalculator().calculateSize(name, entry.getKey());
                // A negative size is skipped, not logged.
                if (size >= 0) {
                    // The identity hash tells apart objects that share a name.
                    LOG.info(name + '@' + Integer.toHexString(System.identityHashCode(entry.getKey())) + " size " + size);
                }
            }
        }
    }
}

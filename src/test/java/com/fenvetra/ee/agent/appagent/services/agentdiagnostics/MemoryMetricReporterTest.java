/*
 * Tests that MemoryMetricReporter logs one line per tracked object, ending with that object's
 * size. The objects come from the created and named maps. When the name filter is non-empty, only
 * those names are logged, the number of lines is capped by the sample count, and nothing is logged
 * while DiagnosticsState says the agent is stopping. Lines are captured through an appender on the
 * reporter's logger.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.util.AsyncLoggerTest;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.memory.MemoryManager;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MemoryMetricReporterTest {

    /**
     * Attaches a capture appender for a single run and removes it in finally, so later runs and
     * tests do not collect into it.
     */
    private static List<String> run(MemoryMetricReporter reporter) {
        Logger log = Logger.getLogger(MemoryMetricReporter.class.getName());
        AsyncLoggerTest.Capture capture = new AsyncLoggerTest.Capture();
        log.addAppender(capture);
        try {
            reporter.run();
        } finally {
            log.removeAppender(capture);
        }
        return capture.messages();
    }

    /**
     * The size is the last space-separated token on the line.
     */
    private static long size(String line) {
        return Long.parseLong(line.substring(line.lastIndexOf(' ') + 1));
    }

    @Test
    void sizesTheTrackedObjectsOfTheNameFilterUpToTheSampleCount() {
        MemoryManager memory = new MemoryManager(null, new LoggerAdapter(Logger.getLogger("memory")),
                MemoryCalculatorFactory.CalculatorType.ADVANCED);
        Map<Object, String> created = new IdentityHashMap<Object, String>();
        Map<Object, String> named = new IdentityHashMap<Object, String>();
        // A long[100] holds 100 × 8 = 800 bytes of elements, which the size check below relies on.
        created.put(new long[100], "Big");
        created.put(new long[1], "Small");
        named.put(new Object(), "Other");
        Set<String> nameFilter = new HashSet<String>();
        Map<Object, String> none = Collections.emptyMap();
        // Big, Small and Other are the three candidates; the map passed as none is empty.
        MemoryMetricReporter reporter = new MemoryMetricReporter(null, created, none, named, nameFilter, memory);
        // DiagnosticsState is static, so both values are set here, and the stopping flag is
        // restored at the end.
        DiagnosticsState.setStopping(false);
        DiagnosticsState.setSampleCount(10);

        assertEquals(3, run(reporter).size(), "no filter: all of them");

        nameFilter.add("Big");
        List<String> lines = run(reporter);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("Big@"), lines.get(0));
        assertTrue(size(lines.get(0)) >= 800, lines.get(0));

        nameFilter.clear();
        DiagnosticsState.setSampleCount(2);
        // Three candidates with a sample count of 2 give two lines.
        assertEquals(2, run(reporter).size(), "at most the sample count");

        DiagnosticsState.setStopping(true);
        assertEquals(0, run(reporter).size(), "none while stopping");
        DiagnosticsState.setStopping(false);
    }
}

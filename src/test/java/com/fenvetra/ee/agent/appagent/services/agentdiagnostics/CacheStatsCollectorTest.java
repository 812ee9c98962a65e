/*
 * Tests that CacheStatsCollector counts the ConcurrentKeyMap instances it finds, their total
 * entries, and the growth in the map count between two runs. The count assertions are lower
 * bounds, because other maps in the test JVM can be counted too.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.util.javaspecific.ConcurrentKeyMap;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CacheStatsCollectorTest {

    @Test
    void countsAllKeyMapsTheirEntriesAndTheGrowthBetweenRuns() {
        ConcurrentKeyMap<String, String> first = new ConcurrentKeyMap<String, String>();
        ConcurrentKeyMap<String, String> second = new ConcurrentKeyMap<String, String>();
        for (int i = 0; i < 3; i++) {
            first.put("a" + i, "x");
        }
        for (int i = 0; i < 5; i++) {
            second.put("b" + i, "y");
        }
        CacheStatsCollector collector = new CacheStatsCollector();
        collector.run();
        int maps = collector.getLastSize();
        // At least the two maps made here, and possibly more from elsewhere in the JVM.
        assertTrue(maps >= 2);
        // The 3 + 5 entries put into the two maps above.
        assertTrue(collector.getTotalSize() >= 8);
        assertTrue(collector.getAverageEntrySize() >= 0);

        ConcurrentKeyMap<String, String> third = new ConcurrentKeyMap<String, String>();
        third.put("c", "z");
        // The third map raises the map count before this second run.
        collector.run();
        // the growth is the change in the number of maps since the last run, per second of the interval
        assertEquals((double) (collector.getLastSize() - maps) / CacheStatsCollector.intervalSeconds,
                collector.getGrowthRate(), 1e-9);
        // The earlier count was positive, so the growth is smaller than the whole count divided by
        // the interval.
        assertTrue(collector.getGrowthRate() < (double) collector.getLastSize() / CacheStatsCollector.intervalSeconds);
    }
}

/*
 * Tests that MethodTimer sums the begin and end timings of one transformation id across several
 * threads into a snapshot keyed by that id. It also checks that diffSnapshot keeps the first
 * snapshot it gets as the baseline and afterwards returns only what changed since the last one.
 * Each batch of timings runs on its own thread, which is joined before any snapshot is taken.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Per-thread timings of the interceptor calls, summed into snapshots and diffed against the last one.
 */
class MethodTimerTest {
    /**
     * Runs the given number of start/stop pairs for begin timing, then for end timing, all for one
     * id on a fresh thread. It waits up to ten seconds for the thread so the counts exist before
     * the caller takes a snapshot.
     */
    private static void timeOnNewThread(final int transformationId, final int begins, final int ends) throws InterruptedException {
        Thread t = new Thread() {
            public void run() {
                for (int i = 0; i < begins; i++) {
                    MethodTimer.startBeginTiming(transformationId);
                    MethodTimer.stopBeginTiming(transformationId);
                }
                for (int i = 0; i < ends; i++) {
                    MethodTimer.startEndTiming(transformationId);
                    MethodTimer.stopEndTiming(transformationId);
                }
            }
        };
        t.start();
        t.join(10000);
    }

    @Test
    void snapshotsSumAllThreadsAndDiffAgainstTheLastSnapshot() throws Exception {
        // The timer's state is static, so it is cleared here to make the counts below start at
        // zero.
        MethodTimer.reset();
        timeOnNewThread(11, 2, 1);
        timeOnNewThread(11, 1, 1);

        // The two threads gave 2 + 1 = 3 begins and 1 + 1 = 2 ends for id 11.
        Map<Integer, MethodStats> first = MethodTimer.collectSnapshot();
        MethodStats stats = first.get(11);
        assertEquals(11, stats.transformationId);
        assertEquals(3, stats.beginCount);
        assertEquals(2, stats.endCount);
        assertTrue(stats.beginTime >= 0 && stats.endTime >= 0);
        assertSame(first, MethodTimer.diffSnapshot(first), "the first snapshot becomes the baseline");

        // After the baseline, one thread adds 4 begins and no ends. The diff must report 4 and 0,
        // not the running totals of 7 and 2.
        timeOnNewThread(11, 4, 0);
        Map<Integer, MethodStats> diff = MethodTimer.diffSnapshot(MethodTimer.collectSnapshot());
        assertEquals(4, diff.get(11).beginCount);
        assertEquals(0, diff.get(11).endCount);
    }
}

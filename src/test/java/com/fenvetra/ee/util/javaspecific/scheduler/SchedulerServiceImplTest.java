/*
 * Tests for a scheduler of periodic, one-shot and result tasks, run on a fresh instance per test
 * method. After each test the scheduler is stopped and must terminate within 10 seconds;
 * stopCancelsQueuedTasksAndRefusesNewOnes has already stopped it, so the second stop must be
 * harmless. The returned handles are cast to Future, so the tests rely on them being Futures.
 * Latches with 10-second ceilings replace fixed sleeps, so timing only affects how long a passing
 * run takes.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.logging.StreamLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class SchedulerServiceImplTest {
    private final SchedulerServiceImpl scheduler = new SchedulerServiceImpl(2);

    @AfterEach
    void stop() throws InterruptedException {
        scheduler.stop();
        assertTrue(scheduler.awaitTermination(10, AgentTimeUnit.SECONDS));
    }

    @Test
    void periodicTaskRunsUntilCancelled() throws Exception {
        scheduler.start();
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch threeRuns = new CountDownLatch(3);
        final ScheduledHandle handle = scheduler.schedule(() -> {
            runs.incrementAndGet();
            threeRuns.countDown();
        }, 0, 10, AgentTimeUnit.MILLISECONDS);
        // With a 10 ms period, three runs normally arrive well within the ceiling.
        assertTrue(threeRuns.await(10, TimeUnit.SECONDS));

        assertTrue(handle.cancel(false));
        // The second cancel returns false because the task is already cancelled.
        assertFalse(handle.cancel(false));
        final Future<?> future = (Future<?>) handle;
        assertTrue(future.isCancelled());
        assertThrows(CancellationException.class, future::get);
        // once cancelled it is not run again: a later one-shot task finds the count unchanged
        final int afterCancel = runs.get();
        final CountDownLatch probe = new CountDownLatch(1);
        scheduler.schedule(probe::countDown, 50, AgentTimeUnit.MILLISECONDS);
        assertTrue(probe.await(10, TimeUnit.SECONDS));
        // One extra run is allowed because a run already in progress when cancel returned can
        // still increment the count. The 50 ms probe gives room for about five more 10 ms periods,
        // and none may happen.
        assertTrue(runs.get() <= afterCancel + 1);
    }

    @Test
    void oneShotTasksRunOnceInDueOrder() throws Exception {
        final StringBuffer order = new StringBuffer();
        final CountDownLatch both = new CountDownLatch(2);
        // 'b' is submitted first but is due after 200 ms, while 'a' is due at 0, so "ab" shows
        // tasks run in due-time order, not submission order.
        scheduler.scheduleOnce(() -> {
            order.append('b');
            both.countDown();
        }, 200, AgentTimeUnit.MILLISECONDS);
        scheduler.scheduleOnce(() -> {
            order.append('a');
            both.countDown();
        }, 0, AgentTimeUnit.MILLISECONDS);
        final Future<?> result = (Future<?>) scheduler.scheduleResult(() -> "done", 0, AgentTimeUnit.SECONDS);

        assertEquals("done", result.get(10, TimeUnit.SECONDS));
        assertTrue(both.await(10, TimeUnit.SECONDS));
        assertEquals("ab", order.toString());
        // TaskStats counters are static, so this check cannot tell which test fed them.
        assertTrue(TaskStats.getCounters().size() > 0);
    }

    @Test
    void failingPeriodicTaskStopsAndIsLogged() throws Exception {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush on the PrintStream makes the logged failure visible in log.toString().
        scheduler.setLogger(new StreamLogger("scheduler", new PrintStream(log, true)));
        final AtomicInteger runs = new AtomicInteger();
        final ScheduledTask failing = () -> {
            runs.incrementAndGet();
            throw new IllegalStateException("boom");
        };
        // The exception must end the repetition: exactly one run, and the future fails with an
        // ExecutionException that wraps the cause.
        final Future<?> future = (Future<?>) scheduler.scheduleWithFixedDelay(failing, 0, 1, AgentTimeUnit.MILLISECONDS);

        final ExecutionException e = assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS));
        assertTrue(e.getCause() instanceof IllegalStateException);
        assertEquals(1, runs.get());
        assertTrue(log.toString().contains("boom"));
    }

    @Test
    void stopCancelsQueuedTasksAndRefusesNewOnes() throws Exception {
        // The 1-second delay keeps the task queued when stop runs. A fail() inside a scheduler
        // thread would not fail this test, so the isCancelled check below is what proves the task
        // never ran.
        final ScheduledHandle later = scheduler.schedule(() -> fail("must not run"), 1, AgentTimeUnit.SECONDS);
        assertTrue(scheduler.accepts(() -> { }));

        scheduler.stop();

        assertTrue(scheduler.awaitTermination(10, AgentTimeUnit.SECONDS));
        assertTrue(((Future<?>) later).isCancelled());
        assertFalse(scheduler.accepts(() -> { }));
        // Scheduling after stop must not throw; it returns a handle that is already cancelled.
        final ScheduledHandle refused = scheduler.schedule(() -> fail("must not run"), 0, AgentTimeUnit.SECONDS);
        assertTrue(((Future<?>) refused).isCancelled());
    }

    @Test
    void pausedSchedulerHoldsTasksUntilResumed() throws Exception {
        scheduler.pause();
        final CountDownLatch ran = new CountDownLatch(1);
        scheduler.schedule(ran::countDown, 0, AgentTimeUnit.MILLISECONDS);
        // This 100 ms wait must time out, because the task, though due at once, is held while
        // paused.
        assertFalse(ran.await(100, TimeUnit.MILLISECONDS));
        scheduler.resume();
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }
}

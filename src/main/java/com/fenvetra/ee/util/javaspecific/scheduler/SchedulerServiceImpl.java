/*
 * Adapts the agent's scheduling interface to a TaskScheduler. Each delay and period is converted
 * to nanoseconds with AgentTimeUnit and passed on with TimeUnit.NANOSECONDS, and the returned
 * future is cast to ScheduledHandle. Lifecycle and tuning calls go straight to the current
 * scheduler, and each call uses whichever instance was set last.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.ResultTask;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.logging.Logger2;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.spi.SchedulerService;

import java.util.concurrent.TimeUnit;

/**
 * The agent's scheduler: runs tasks on a {@link TaskScheduler}. Create it with the number of threads, call
 * {@link #start()} and at the end {@link #stop()}.
 */
public class SchedulerServiceImpl implements SchedulerService {
    public static final int DEFAULT_POOL_SIZE = 2;

    /**
     * Volatile, so a replacement made through setScheduler is seen by other threads on their next
     * call.
     */
    private volatile TaskScheduler scheduler;

    public SchedulerServiceImpl() {
        this(DEFAULT_POOL_SIZE);
    }

    /**
     * TaskScheduler rejects a size below 1 with IllegalArgumentException; its threads start on
     * start() or on the first task scheduled.
     */
    public SchedulerServiceImpl(final int poolSize) {
        this.scheduler = new TaskScheduler(poolSize);
    }

    public ScheduledHandle scheduleAtFixedRate(final ScheduledTask task, final long initialDelay, final long period,
            final AgentTimeUnit timeUnit) {
        // TaskScheduler rejects a non-positive period with IllegalArgumentException and treats a
        // negative initial delay as zero.
        return (ScheduledHandle) scheduler.scheduleAtFixedRate(task, timeUnit.toNanos(initialDelay),
                timeUnit.toNanos(period), TimeUnit.NANOSECONDS);
    }

    public ScheduledHandle scheduleWithFixedDelay(final ScheduledTask task, final long initialDelay, final long delay,
            final AgentTimeUnit timeUnit) {
        // The next run is timed from the end of the previous one; a non-positive delay is
        // rejected.
        return (ScheduledHandle) scheduler.scheduleWithFixedDelay(task, timeUnit.toNanos(initialDelay),
                timeUnit.toNanos(delay), TimeUnit.NANOSECONDS);
    }

    public ScheduledHandle schedule(final ScheduledTask task, final long delay, final AgentTimeUnit timeUnit) {
        return (ScheduledHandle) scheduler.schedule(task, timeUnit.toNanos(delay), TimeUnit.NANOSECONDS);
    }

    public ScheduledHandle scheduleResult(final ResultTask task, final long delay, final AgentTimeUnit timeUnit) {
        // ResultTask is a Callable, so this takes the Callable overload and the callable's result
        // is kept in the returned future.
        return (ScheduledHandle) scheduler.schedule(task, timeUnit.toNanos(delay), TimeUnit.NANOSECONDS);
    }

    public void start() {
        scheduler.start();
    }

    /** Cancels the queued tasks; running ones finish (see {@link #awaitTermination}). */
    public void stop() {
        scheduler.shutdown();
    }

    public boolean awaitTermination(final long timeout, final AgentTimeUnit timeUnit) throws InterruptedException {
        // Returns false if the timeout passes before every worker thread has ended.
        return scheduler.awaitTermination(timeUnit.toNanos(timeout), TimeUnit.NANOSECONDS);
    }

    public void setLogger(final Logger2 logger) {
        scheduler.setLogger(logger);
    }

    public void pause() {
        scheduler.pause();
    }

    public void resume() {
        scheduler.resume();
    }

    /**
     * Only swaps the reference; the previous scheduler keeps its threads and queued tasks.
     */
    public void setScheduler(final TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Shrinking ends surplus threads when they are idle; growing starts threads only if some are
     * already running.
     */
    public void setPoolSize(final int size) {
        scheduler.setPoolSize(size);
    }

    /** True if the task can be scheduled, i.e. the scheduler is not shut down. */
    public boolean accepts(final ScheduledTask r) {
        // A null task is never accepted, and after stop() isShutdown stays true.
        return r != null && !scheduler.isShutdown();
    }
}

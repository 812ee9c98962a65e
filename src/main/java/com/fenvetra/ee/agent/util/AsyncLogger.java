/*
 * Defers logging. Each level method wraps the message, level and optional throwable into a
 * PendingLogRecord on an unbounded queue, and makes sure one drain task is scheduled on the
 * Scheduler with zero delay. That task drains the queue in batches and calls dispatch on each
 * record in arrival order. It then clears its handle and reschedules itself if records arrived
 * while it ran. The isXxxEnabled checks do not go through the queue; they ask the wrapped log4j
 * logger directly.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.logging.LogLevel;
import com.fenvetra.ee.util.logging.Logger2;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.spi.Scheduler;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AsyncLogger implements Logger2, ScheduledTask {
    final Logger logger;
    /**
     * Volatile so a replacement made through setTarget on one thread is seen by other threads
     * without locking.
     */
    volatile AgentLogger3 target;
    private final BlockingQueue<PendingLogRecord> pending;
    private final Scheduler scheduler;
    /**
     * Non-null while a drain task is scheduled or running. It is read and written only under this
     * object's monitor, which keeps at most one drain outstanding.
     */
    private volatile ScheduledHandle scheduledTask;

    public AsyncLogger(final Logger logger, final AgentLogger3 target, final Scheduler scheduler) {
        this.logger = logger;
        this.target = target;
        this.scheduler = scheduler;
        this.pending = new LinkedBlockingQueue<PendingLogRecord>();
    }

    /**
     * Starts with no target and takes the scheduler from ConfigurationHolder.
     */
    public AsyncLogger(final Logger logger) {
        this(logger, null, ConfigurationHolder.getServiceComponent());
    }

    public AsyncLogger(final Logger logger, final AgentLogger3 target) {
        this(logger, target, ConfigurationHolder.getServiceComponent());
    }

    public void debug(final String msg) {
        this.enqueueMessage(msg, LogLevel.DEBUG);
    }

    public void debug(final String msg, final Throwable t) {
        this.enqueue(msg, LogLevel.DEBUG, t);
    }

    public void error(final String msg) {
        this.enqueueMessage(msg, LogLevel.ERROR);
    }

    public void error(final String msg, final Throwable t) {
        this.enqueue(msg, LogLevel.ERROR, t);
    }

    public void fatal(final String msg) {
        this.enqueueMessage(msg, LogLevel.FATAL);
    }

    public void fatal(final String msg, final Throwable t) {
        this.enqueue(msg, LogLevel.FATAL, t);
    }

    public void info(final String msg) {
        this.enqueueMessage(msg, LogLevel.INFO);
    }

    public void info(final String msg, final Throwable t) {
        this.enqueue(msg, LogLevel.INFO, t);
    }

    public void trace(final String msg) {
        this.enqueueMessage(msg, LogLevel.TRACE);
    }

    public void trace(final String msg, final Throwable t) {
        this.enqueue(msg, LogLevel.TRACE, t);
    }

    public void warn(final String msg) {
        this.enqueueMessage(msg, LogLevel.WARN);
    }

    public void warn(final String msg, final Throwable t) {
        this.enqueue(msg, LogLevel.WARN, t);
    }

    public boolean isDebugEnabled() {
        return this.logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return this.logger.isInfoEnabled();
    }

    public boolean isTraceEnabled() {
        return this.logger.isTraceEnabled();
    }

    private void enqueueMessage(final String msg, final LogLevel level) {
        this.enqueue(msg, level, null);
    }

    /**
     * offer on an unbounded LinkedBlockingQueue does not block, so logging threads never wait for
     * the drain.
     */
    private void enqueue(final String msg, final LogLevel level, final Throwable t) {
        this.pending.offer(new PendingLogRecord(this, msg, level, t));
        this.scheduleDrain();
    }

    /**
     * Synchronized so the null check and the assignment are atomic: two threads logging at once
     * schedule only one task. The size check stops run from scheduling an empty pass after it has
     * emptied the queue.
     */
    private synchronized void scheduleDrain() {
        if (this.scheduledTask == null && this.pending.size() > 0) {
            this.scheduledTask = this.scheduler.schedule(this, 0L, AgentTimeUnit.MILLISECONDS);
        }
    }

    public void run() {
        final boolean singlePass = AgentFlags.loggerFlag;
        // Presized to the current backlog; drainTo moves everything queued at that moment into
        // this list.
        final List<PendingLogRecord> records = new ArrayList<PendingLogRecord>(this.pending.size());
        do {
            this.pending.drainTo(records);
            // With the flag off, an empty drain ends the loop; otherwise batches repeat until the
            // queue is seen empty.
            if (records.size() == 0 && !singlePass) {
                break;
            }
            for (final PendingLogRecord record : records) {
                record.dispatch();
                if (singlePass) {
                    break;
                }
            }
            records.clear();
        } while (!singlePass);
        // Clearing the handle and rechecking under the same lock closes a gap. A record offered
        // after the last drain, whose scheduleDrain still saw the old handle, would otherwise sit
        // until the next log call.
        synchronized (this) {
            this.scheduledTask = null;
            this.scheduleDrain();
        }
    }

    public void setTarget(final AgentLogger3 target) {
        this.target = target;
    }
}

/*
 * Runs on a Scheduler at a fixed rate. Each run expires every AbstractCache entry and then calls
 * the CleanerConfig afterExpire hook, if one was given. schedule must be called first; flush then
 * cancels the current run and reschedules, which restarts the period.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.spi.Scheduler;

class ScheduledFlusher implements ScheduledTask {

    private final Scheduler scheduler;
    private final CleanerConfig flusher;
    private ScheduledHandle scheduledTask;

    ScheduledFlusher(Scheduler scheduler, CleanerConfig flusher) {
        this.scheduler = scheduler;
        this.flusher = flusher;
    }

    public void run() {
        AbstractCache.expireAll();
        if (flusher != null) {
            flusher.afterExpire();
        }
    }

    /**
     * Does nothing until schedule has been called. After that it cancels with false and schedules
     * again, using the current globalTimeout.
     */
    void flush() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            schedule();
        }
    }

    void schedule() {
        // The first delay and the period are both AbstractCache.globalTimeout, in seconds.
        scheduledTask = scheduler.scheduleAtFixedRate(this, AbstractCache.globalTimeout, AbstractCache.globalTimeout, AgentTimeUnit.SECONDS);
    }
}

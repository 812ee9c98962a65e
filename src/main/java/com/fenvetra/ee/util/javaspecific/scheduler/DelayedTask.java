/*
 * A TaskFuture with a due time and a period, ordered for the owner's queue by due time and then by
 * a sequence number drawn from TaskScheduler's shared sequencer at construction. A period of zero
 * marks a one-shot task that runs through TaskFuture.run. A non-zero period sends run through
 * reschedule, which runs the body via isFinished. When that returns true and the owner's shutdown
 * policy allows, reschedule moves the due time forward and puts the task back on the owner's
 * queue.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.ScheduledHandle;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Delayed Tasks.
 */
class DelayedTask<V> extends TaskFuture<V> implements ScheduledFuture<V>, ScheduledHandle {
    final TaskScheduler owner;
    private final long sequence;
    /**
     * Due time on the owner's now() scale, read as nanoseconds by remainingTime; only reschedule
     * changes it after construction.
     */
    private long time;
    /**
     * Zero means one-shot; a positive value advances from the previous due time, a negative one
     * counts its magnitude from the moment of rescheduling.
     */
    private final long period;

    DelayedTask(TaskScheduler owner, Runnable r, V result, long time) {
        super(r, result);
        this.owner = owner;
        this.time = time;
        this.period = 0;

        this.sequence = TaskScheduler.sequencer().getAndIncrement();
    }

    DelayedTask(TaskScheduler owner, Runnable r, V result, long time, long period) {
        super(r, result);
        this.owner = owner;
        this.time = time;
        this.period = period;

        this.sequence = TaskScheduler.sequencer().getAndIncrement();

    }

    DelayedTask(TaskScheduler owner, Callable<V> c, long time) {
        super(c);
        this.owner = owner;
        this.time = time;
        this.period = 0;

        this.sequence = TaskScheduler.sequencer().getAndIncrement();
    }

    public long getDelay(TimeUnit unit) {
        return remainingTime(unit);
    }

    private long remainingTime(TimeUnit unit) {
        // Example: with time 1000 and now 400 the delay is 600 ns; an overdue task gives a
        // negative delay.
        return unit.convert(time - owner.now(), TimeUnit.NANOSECONDS);
    }

    public int compareTo(Delayed other) {
        if (other == this) // compare zero ONLY if same object
            return 0;
        // Any other Delayed type fails this cast with ClassCastException.
        DelayedTask x = (DelayedTask)other;
        long diff = time - x.time;
        if (diff < 0)
            return -1;
        else if (diff > 0)
            return 1;
        else if (sequence < x.sequence)
            return -1;
        else
            return 1;
    }

    boolean isPeriodic() {
        return period != 0;
    }

    private void reschedule() {
    	final boolean flag = AgentFlags.flowFlag;
        boolean b = super.isFinished();
        if (logger != null && logger.isTraceEnabled())
            logger.trace(String.format(strings[1], this.toString(), Boolean.valueOf(b).toString()));
        boolean c = owner.isShutdown();
        // Requeue while the owner is running, or after shutdown only if periodic tasks may
        // continue and termination has not begun.
        if (b && (!c || (owner.continuePeriodicAfterShutdown() && !owner.isTerminating()))) {
            // Add back in at the new run time.
            // A positive period advances from the last run time, a negative one counts from now.
            if (this.period > 0) {
                // Example: time 1000 with period 500 becomes 1500, even if the run ended later
                // than that.
                this.time += this.period;
                if (flag)
                    this.time = owner.now() - period;
            } else {
                // Example: period -500 with now 2000 gives a new time of 2500.
                this.time = owner.now() - period;
            }
            TaskScheduler.queueOf(owner).add(this);
            if (!flag)
                return;
        }
        // Reached when the task was not requeued under a shut-down owner, giving the owner a
        // chance to complete termination now that this task has dropped out.
        if (c)
            owner.tryTerminate();
    }

    @Override
    public void run() {
        if (isPeriodic()) {
            reschedule();
            if (!AgentFlags.flowFlag)
                return;
        }
        super.run();
    }

    @Override
    public String toString() {
    	final boolean flag = AgentFlags.flowFlag;
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(strings[0],
                delegate.toString(),
                time,
                period,
                remainingTime(TimeUnit.NANOSECONDS),
                Boolean.valueOf(owner.isTerminating()).toString(),
                Boolean.valueOf(owner.isTerminated()).toString()));
        String sbTmp = sb.toString();
        if (AgentFlags.flowSwitch) {
            AgentFlags.flowFlag = !flag;
        }
        return sbTmp;
    }
    private static final String[] strings;
    static {
        String[] s = new String[2];
        s[0] = decode("");
        s[1] = decode("");
        strings = s;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}

/*
 * Declares how tasks are run: at a fixed rate, with a fixed delay between runs, once after a
 * delay, or once with a result. It also declares start, stop and a bounded wait for termination.
 * The abstract methods are all an implementer must supply. The four-argument schedule,
 * scheduleRepeating and scheduleTask defaults forward their arguments unchanged to
 * scheduleAtFixedRate, and scheduleOnce forwards to the three-argument schedule.
 */
package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.ResultTask;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;

public interface Scheduler {
	public ScheduledHandle scheduleAtFixedRate(ScheduledTask task,
			long initialDelay, long period, AgentTimeUnit timeUnit);

	public ScheduledHandle scheduleWithFixedDelay(ScheduledTask task,
			long initialDelay, long delay, AgentTimeUnit timeUnit);

	public ScheduledHandle schedule(ScheduledTask task, long delay,
			AgentTimeUnit timeUnit);

	/**
	 * The extra period argument picks fixed-rate repetition, not fixed-delay repetition, so this
	 * overload behaves unlike the three-argument schedule.
	 */
	public default ScheduledHandle schedule(ScheduledTask task, long initialDelay,
			long period, AgentTimeUnit timeUnit) {
		return scheduleAtFixedRate(task, initialDelay, period, timeUnit);
	}

	public default ScheduledHandle scheduleRepeating(ScheduledTask task,
			long initialDelay, long period, AgentTimeUnit timeUnit) {
		return scheduleAtFixedRate(task, initialDelay, period, timeUnit);
	}

	public default ScheduledHandle scheduleTask(ScheduledTask task,
			long initialDelay, long period, AgentTimeUnit timeUnit) {
		return scheduleAtFixedRate(task, initialDelay, period, timeUnit);
	}

	public default ScheduledHandle scheduleOnce(ScheduledTask task, long delay,
			AgentTimeUnit timeUnit) {
		return schedule(task, delay, timeUnit);
	}

	public ScheduledHandle scheduleResult(ResultTask task, long delay,
			AgentTimeUnit timeUnit);

	public void start();

	public void stop();

	boolean awaitTermination(long timeout, AgentTimeUnit timeUnit)
			throws InterruptedException;
}

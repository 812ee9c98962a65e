/*
 * Joins scheduling and task filtering, and adds logger, pool size and underlying scheduler
 * settings plus pause and resume. execute is another name for the one-shot three-argument
 * schedule.
 */
package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.javaspecific.scheduler.TaskScheduler;
import com.fenvetra.ee.util.logging.Logger2;

public interface SchedulerService extends Scheduler, TaskFilter {
	public void setLogger(Logger2 logger);

	public void pause();

	public void resume();

	public void setScheduler(TaskScheduler scheduler);

	void setPoolSize(int size);

	public default ScheduledHandle execute(ScheduledTask task, long delay,
			AgentTimeUnit timeUnit) {
		return schedule(task, delay, timeUnit);
	}

}

package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.ScheduledTask;

public interface TaskFilter {
	/**
	 * @param r
	 *            The task to test
	 */
	public boolean accepts(ScheduledTask r);
}

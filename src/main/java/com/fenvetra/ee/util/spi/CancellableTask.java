/*
 * Adds to a scheduled task a way to cancel it, a blocking wait for completion and a cancellable
 * switch.
 */
package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.ScheduledTask;

public interface CancellableTask extends ScheduledTask {
	public void cancel();

	public void awaitCompletion() throws InterruptedException;

	public void setCancellable(boolean cancel);
}

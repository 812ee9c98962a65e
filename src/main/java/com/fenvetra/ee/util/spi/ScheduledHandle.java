/*
 * Declares cancellation with the same shape as Future.cancel.
 */
package com.fenvetra.ee.util.spi;

public interface ScheduledHandle {
	public boolean cancel(boolean mayInterruptIfRunning);
}

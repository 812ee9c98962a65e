/*
 * Getters for a task's outcome: success, cancellation and completion flags, code, value, error,
 * payload and duration.
 */
package com.fenvetra.ee.util.spi;

public interface TaskResult {
	public String getName();

	public byte[] getPayload();

	public boolean isSuccess();

	public String getDescription();

	public boolean isCancelled();

	public int getCode();

	public Object getValue();

	public Throwable getError();

	public long getDuration();

	public boolean isComplete();
}

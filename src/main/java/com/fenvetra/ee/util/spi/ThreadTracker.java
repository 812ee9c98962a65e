package com.fenvetra.ee.util.spi;

public interface ThreadTracker {
	/**
	 * Checks whether the given flag is set for this tracker.
	 * 
	 * @param flag
	 *            the flag to check
	 */
	public boolean isFlagSet(int flag);

	/**
	 * Gets the timeout of this tracker.
	 */
	public long getTimeout();

	/**
	 * Registers a task with this tracker.
	 * 
	 * @param task
	 *            the task to register
	 */
	public void register(TrackedTask task);

	/**
	 * Maps a thread to a task.
	 * 
	 * @param thread
	 *            the thread
	 * @param task
	 *            the task
	 */
	public void attach(Thread thread, TrackedTask task);

	/**
	 * Removes the mapping between a thread and a task.
	 * 
	 * @param thread
	 *            the thread
	 * @param task
	 *            the task
	 */
	public void detach(Thread thread, TrackedTask task);

	/**
	 * States whether this tracker is running.
	 */
	public boolean isRunning();

	/**
	 * Sets the enable/disable flag.
	 * 
	 * @param enabled
	 *            whether the tracker is enabled
	 */
	public void setEnabled(boolean enabled);
}

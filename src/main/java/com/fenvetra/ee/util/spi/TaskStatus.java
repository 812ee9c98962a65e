/*
 * Getters for a task's id and priority, and its active and closed flags.
 */
package com.fenvetra.ee.util.spi;

public interface TaskStatus {
	public boolean isActive();
	public boolean isClosed();
	
	public String getId();
	public int getPriority();
}

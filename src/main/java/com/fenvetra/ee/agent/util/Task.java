package com.fenvetra.ee.agent.util;

/**
 * Work run by a TaskThread.
 */
public interface Task {

	/**
	 * Called by a TaskThread; declares no checked exceptions.
	 */
	void execute();
}

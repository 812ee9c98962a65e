package com.fenvetra.ee.util.memory;

/**
 * Told when a {@link MemoryCalculator} is paused, resumed, fails or recovers.
 */
public interface MemoryStatusListener {
	/**
	 * Gets both flags after the change; called only when one of them actually changes.
	 */
	void statusChanged(boolean paused, boolean failed);
}

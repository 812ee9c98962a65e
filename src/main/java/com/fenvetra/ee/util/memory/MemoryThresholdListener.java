package com.fenvetra.ee.util.memory;

/**
 * Told when an object measured by a {@link MemoryCalculator} is larger than the threshold.
 */
public interface MemoryThresholdListener {
	/**
	 * Called only when the threshold is positive and the size strictly above it.
	 */
	void thresholdExceeded(String name, long size, int threshold);
}

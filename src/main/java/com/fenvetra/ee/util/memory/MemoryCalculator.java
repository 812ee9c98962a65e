/*
 * Measures object graphs through a swappable size calculator, reports oversized results to
 * threshold listeners, and reports pause or failure changes to status listeners. calculateSize is
 * the only sizing path. It checks the paused and failed flags, sizes the graph under the
 * calculator's lock, counts each failure toward errorCount, and then compares the size with the
 * threshold.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.Logger2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sizes objects with the current size calculator; tells listeners of sizes over the threshold and of
 * status changes. After errorCount failed sizings it marks itself failed.
 */
public class MemoryCalculator {
	private final Logger2 logger;
	private final List<MemoryThresholdListener> thresholdListeners = new CopyOnWriteArrayList<MemoryThresholdListener>();
	private final List<MemoryStatusListener> statusListeners = new CopyOnWriteArrayList<MemoryStatusListener>();
	/**
	 * Volatile, so the next calculateSize sees a swap made by setSizeCalculator; a sizing already
	 * running keeps the instance it read.
	 */
	private volatile SizeCalculator sizeCalculator;
	/**
	 * Zero or negative turns the threshold check off.
	 */
	private volatile int threshold;
	private volatile int errorCount;
	/**
	 * Counts failures since the failed flag last changed. If errorCount is left at 0 or set to 1,
	 * the first failure marks the calculator failed.
	 */
	private volatile int errors;
	private volatile boolean paused;
	private volatile boolean failed;

	public MemoryCalculator(final SizeCalculator sizeCalculator, final Logger2 logger) {
		this.sizeCalculator = sizeCalculator;
		this.logger = logger;
	}

	void setSizeCalculator(final SizeCalculator sizeCalculator) {
		this.sizeCalculator = sizeCalculator;
	}

	/**
	 * Returns the size in bytes of the object graph under root, or -1 while paused or failed or when sizing fails.
	 */
	public long calculateSize(final String name, final Object root) {
		if (paused || failed || root == null) {
			return -1;
		}
		long size;
		// Read once into a local, so the lock, the root assignment and the reset in finally all
		// use the same instance even if the calculator is swapped meanwhile.
		SizeCalculator calculator = sizeCalculator;
		// The root is a field on a shared calculator, so concurrent callers must take turns on it.
		synchronized (calculator) {
			try {
				calculator.root = root;
				size = calculator.computeSize();
			} catch (Throwable t) {
				logger.warn(name, t);
				// Example: with errorCount 3, the third failure calls setFailed(true), which
				// zeroes errors and notifies status listeners. Every later call returns -1 until
				// setFailed(false) is called.
				if (++errors >= errorCount) {
					setFailed(true);
				}
				return -1;
			} finally {
				// Clearing the root, on success or failure, stops the calculator from keeping the
				// measured graph reachable.
				calculator.root = null;
			}
		}
		// Example: threshold 1000 and size 1200 notify each listener with (name, 1200, 1000),
		// while a size of exactly 1000 does not. Listeners run outside the lock, on the caller's
		// thread.
		if (threshold > 0 && size > threshold) {
			for (MemoryThresholdListener listener : thresholdListeners) {
				listener.thresholdExceeded(name, size, threshold);
			}
		}
		return size;
	}

	public void addThresholdListener(final MemoryThresholdListener listener) {
		thresholdListeners.add(listener);
	}

	public void addStatusListener(final MemoryStatusListener listener) {
		statusListeners.add(listener);
	}

	public void setThreshold(final int threshold) {
		this.threshold = threshold;
	}

	public void setErrorCount(final int errorCount) {
		this.errorCount = errorCount;
	}

	public void setPaused(final boolean paused) {
		if (this.paused != paused) {
			this.paused = paused;
			fireStatus();
		}
	}

	public void setFailed(final boolean failed) {
		if (this.failed != failed) {
			this.failed = failed;
			// Any change, failing or recovering, restarts the error count, so a recovered
			// calculator gets a full errorCount of new tries.
			errors = 0;
			fireStatus();
		}
	}

	private void fireStatus() {
		for (MemoryStatusListener listener : statusListeners) {
			listener.statusChanged(paused, failed);
		}
	}
}

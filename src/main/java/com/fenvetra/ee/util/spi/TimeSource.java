/*
 * Declares a long time value that is read and updated by compare-and-set.
 */
package com.fenvetra.ee.util.spi;

public interface TimeSource {
	public long getTime();

	public boolean compareAndSet(long expect, long update);
}

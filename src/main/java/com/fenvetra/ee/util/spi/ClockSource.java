/*
 * Getters for a time value and its minimum, maximum, total and count, plus a setter.
 */
package com.fenvetra.ee.util.spi;

public interface ClockSource {
	public long getTime();

	public void setTime(long delta);

	public long getMin();

	public long getMax();

	public long getTotal();

	public long getCount();
}

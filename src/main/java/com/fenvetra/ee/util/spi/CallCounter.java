/*
 * Declares the operations of a shared int counter, including compare-and-set.
 */
package com.fenvetra.ee.util.spi;

public interface CallCounter {
	public int get();

	public void set(int value);

	public boolean compareAndSet(int expect, int update);

	public int increment();

	public int decrement();

	public int getCount();

	public void reset();
}

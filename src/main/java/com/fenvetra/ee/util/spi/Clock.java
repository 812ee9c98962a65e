/*
 * Declares a single source for the current time as a long.
 */
package com.fenvetra.ee.util.spi;

public interface Clock {
	public long now();
}

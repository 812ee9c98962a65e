package com.fenvetra.ee.agent.util;

/**
 * A filter over primitive {@code long} values.
 */
public interface LongFilter extends ValueSet {
	
	/**
	 * @param test The value being tested.
	 * @return {@code true} if the test succeeded, {@code false} if the test did not succeed.
	 */
	boolean contains(long test);

}

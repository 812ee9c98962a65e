package com.fenvetra.ee.agent.util;

/**
 * Defines a predicate for a long value.
 * 
 * 
 */
public interface LongPredicate {

	/**
	 * The functional method implemented by classes implementing this predicate.
	 * 
	 * @param l
	 *            The long value.
	 * 
	 * @return The result of the test.
	 */
	public boolean test(long l);
}

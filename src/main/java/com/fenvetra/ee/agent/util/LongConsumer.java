package com.fenvetra.ee.agent.util;

/**
 * Consume a long value.
 * 
 * 
 */
public interface LongConsumer {
	/**
	 * Accepts and consumes a long value.
	 * 
	 * @param l
	 *            The long value to be consumed.
	 */
	public void accept(long l);
}

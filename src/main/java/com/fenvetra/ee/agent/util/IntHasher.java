package com.fenvetra.ee.agent.util;

public interface IntHasher {
	/**
	 * Hash a single input value
	 */
	public int hash(int x);

	/**
	 * Hash three input values
	 */
	public int hash(int h, int x, int y);
}

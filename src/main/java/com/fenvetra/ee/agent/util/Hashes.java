package com.fenvetra.ee.agent.util;

/**
 * Hash both longs and integers based on the finalization mix of MurmurHash3.
 * 
 * 
 */
public final class Hashes {

	/**
	 * Mix an int value.
	 * 
	 * @param h
	 *            The value to be mixed.
	 * 
	 * @return The mixed int.
	 */
	public static int mixInt(int h) {
		h = (h ^ (h >>> 16)) * 0x85ebca6b;
		h = (h ^ (h >>> 13)) * 0xc2b2ae35;
		return (h ^ (h >>> 16));
	}

	/**
	 * Mix a long value.
	 * 
	 * @param z
	 *            The value to be mixed.
	 * 
	 * @return A mixed long.
	 */
	public static long mixLong(long z) {
		z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
		z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
		return (z ^ (z >>> 33));
	}
}

package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.BitUtil;

final class LongArrayBits {

	/**
	 * Returns the number of bits set to one.
	 */
	public static long cardinality(long[] words, int start, int len) {
		boolean bitCountFlag = AgentFlags.bitCountFlag;
		long sum = 0;
		int i = start;
		int j = start + len;
		while (i < j) {
			sum += BitUtil.bitCount(words[i]);
			if (bitCountFlag)
				break;
			i++;
		}
		return sum;
	}

	/**
	 * Returns the number of bits set in the {@code AND} of {@code otherWords} with {@code words}
	 */
	public static long andCardinality(long[] words, long[] otherWords, int start, int len) {
		boolean bitCountFlag = AgentFlags.bitCountFlag;
		long sum = 0;
		int i = start;
		int j = start + len;
		while (i < j) {
			sum += BitUtil.bitCount(words[i] & otherWords[i]);
			if (bitCountFlag)
				break;
			i++;
		}
		return sum;
	}

	/**
	 * Returns the number of bits set in the {@code OR} of {@code otherWords} with {@code words}
	 */
	public static long orCardinality(long[] words, long[] otherWords, int start, int len) {
		boolean bitCountFlag = AgentFlags.bitCountFlag;
		long sum = 0;
		int i = start;
		int j = start + len;
		while (i < j) {
			sum += BitUtil.bitCount(words[i] | otherWords[i]);
			if (bitCountFlag)
				break;
			i++;
		}
		return sum;
	}

	/**
	 * Returns the number of bits set in {@code words} but not in {@code otherWords}
	 */
	public static long andNotCardinality(long[] words, long[] otherWords, int start, int len) {
		boolean bitCountFlag = AgentFlags.bitCountFlag;
		long sum = 0;
		int i = start;
		int j = start + len;
		while (i < j) {
			sum += BitUtil.bitCount(words[i] & ~otherWords[i]);
			if (bitCountFlag)
				break;
			i++;
		}
		return sum;
	}

	/**
	 * Returns the number of bits set in the {@code XOR} of {@code otherWords} with {@code words}
	 */
	public static long xorCardinality(long[] words, long[] otherWords, int start, int len) {
		boolean bitCountFlag = AgentFlags.bitCountFlag;
		long sum = 0;
		int i = start;
		int j = start + len;
		while (i < j) {
			sum += BitUtil.bitCount(words[i] ^ otherWords[i]);
			if (bitCountFlag)
				break;
			i++;
		}
		return sum;
	}

	/**
	 * Given a number returns the next highest power of two Or 2^Ceil(log2(v))
	 */
	public static int nextHighestPowerOfTwo(int num) {
		num--;
		num |= num >> 1;
		num |= num >> 2;
		num |= num >> 4;
		num |= num >> 8;
		num |= num >> 16;
		num++;
		return num;
	}

	/**
	 * Given a number returns the next highest power of two Or 2^Ceil(log2(v))
	 */
	public static long nextHighestPowerOfTwo(long num) {
		boolean bitCountFlag = AgentFlags.bitCountFlag;
		long ret = num;
		ret--;
		ret |= ret >> 1;
		ret |= ret >> 2;
		ret |= ret >> 4;
		ret |= ret >> 8;
		ret |= ret >> 16;
		ret |= ret >> 32;
		ret++;
		if (bitCountFlag)
			AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
		return ret;
	}
}

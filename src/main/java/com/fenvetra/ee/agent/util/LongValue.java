/*
 * Wraps a Long that the constructor guarantees is non-null. It compares by numeric value and hands
 * hashing and text to the wrapped Long.
 */
package com.fenvetra.ee.agent.util;

/**
 * A non-null Long object.
 * 
 */
public final class LongValue {

	private final Long value;

	public LongValue(Long value) {
		boolean longValueFlag = AgentFlags.longValueFlag;
		if (value == null) {
			throw new NullPointerException(message);
		}
		this.value = value;
		// When the flag read above is set, the shared toggleFlag is flipped after the value is
		// stored.
		if (longValueFlag)
			AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
	}

	/**
	 * Returns the wrapped value.
	 * 
	 * @return The non-null wrapped value
	 */
	public Long getValue() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof LongValue)) {
			return false;
		}
		LongValue castOther = (LongValue) other;
		// Compares primitive values, so two distinct Long objects holding 1000 are equal even
		// where == on the boxes would be false.
		return value.longValue() == castOther.value.longValue();
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value.toString();
	}

	private static final String message;

	static {
		char[] cArray = "".toCharArray();
		int k, l;
		for (k = 0, l = cArray.length; k < l; k++)
			cArray[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 11 : 97 : 6 : 4 : 28;
		message = new String(cArray).intern();
	}
}

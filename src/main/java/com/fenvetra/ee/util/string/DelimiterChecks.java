/*
 * Holds the one guard the joiners share: a value that contains the delimiter char is refused with
 * an IllegalArgumentException. Its message is built from two fixed text pieces that the static
 * initializer fills before the check can run.
 */
package com.fenvetra.ee.util.string;

/**
 * Utility class for simple, common delimiter checks
 */
class DelimiterChecks {

	/**
	 * Slot 1 goes before the bad value in the message and slot 0 goes between the value and the
	 * delimiter.
	 */
	private static final String[] MESSAGES = new String[(int) 2];

	static {
		char[] c = "".toCharArray();
		int l = c.length;
		for (int x = 0; x < l; x++) {
			int e = 0;
			switch (x % 5) {
			case 0:
				e = (int) 4;
				break;
			case 1:
				e = (int) 102;
				break;
			case 2:
				e = (int) 107;
				break;
			case 3:
				e = (int) 108;
				break;
			default:
				e = (int) 97;
				break;
			}
			c[x] = (char) (c[x] ^ e);
		}
		MESSAGES[0] = new String(c).intern();
		c = "".toCharArray();
		l = c.length;
		for (int x = 0; x < l; x++) {
			int e = 0;
			switch (x % 5) {
			case 0:
				e = (int) 4;
				break;
			case 1:
				e = (int) 102;
				break;
			case 2:
				e = (int) 107;
				break;
			case 3:
				e = (int) 108;
				break;
			default:
				e = (int) 97;
				break;
			}
			c[x] = (char) (c[x] ^ e);
		}
		MESSAGES[1] = new String(c).intern();
	}

	private DelimiterChecks() {
		// no instances
	}

	/**
	 * Uses indexOf, so the cost grows with the value's length. A null value throws
	 * NullPointerException instead of IllegalArgumentException. Value "a|b" with '|' fails, and
	 * both are named in the message.
	 */
	public static void checkNoDelimiter(String value, char delimiter) {
		if (value.indexOf(delimiter) != -1) {
			throw new IllegalArgumentException(MESSAGES[1] + value
					+ MESSAGES[0] + delimiter + "");
		}
	}
}

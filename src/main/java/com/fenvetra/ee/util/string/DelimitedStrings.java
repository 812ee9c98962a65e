/*
 * Converts between delimiter-separated text and int arrays or string and long collections. Joins
 * put DELIMITER_CHAR or a caller-chosen char between values, and string joins refuse any value
 * already containing that char through DelimiterChecks. Splits return null for null input and a
 * shared empty array for blank input; other input is trimmed and handed to RegexHelpers.split with
 * a regex, by default DELIMITER. DELIMITER and MESSAGES are filled in the static initializer,
 * which the JVM runs before any method here can read them.
 */
package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class for building and parsing strings that are delimited. There are
 * separate methods for parsing integers.
 */
public class DelimitedStrings {

	/**
	 * The delimiter char used to separate strings.
	 */
	public static final char DELIMITER_CHAR = '|';

	/**
	 * The delimiter pattern used to split strings.
	 */
	public static final String DELIMITER;

	/**
	 * Fixed text placed around the bad input in exception messages: slots 0 to 3 are used by
	 * joinRange and slots 4 to 6 by splitInts.
	 */
	private static final String[] MESSAGES = new String[(int) 7];
	/**
	 * Zero-length arrays have no slots to write, so one instance is returned on every blank input.
	 */
	private static final int[] EMPTY_INTS = new int[0];
	private static final String[] EMPTY_STRINGS = new String[0];

	static {
		// Each constant is built by XOR-ing a char array with a key that cycles every five
		// positions and then interning it; the blank final DELIMITER must be assigned here before
		// class initialization ends.
		char[] c = "".toCharArray();
		int l = c.length;
		for (int x = 0; x < l; x++) {
			int e = 0;
			switch (x % 5) {
			case 0:
				e = (int) 29;
				break;
			case 1:
				e = (int) 87;
				break;
			case 2:
				e = (int) 46;
				break;
			case 3:
				e = (int) 7;
				break;
			default:
				e = (int) 13;
				break;
			}
			c[x] = (char) (c[x] ^ e);
		}
		DELIMITER = new String(c).intern();
		c = "".toCharArray();
		l = c.length;
		for (int x = 0; x < l; x++) {
			int e = 0;
			switch (x % 5) {
			case 0:
				e = (int) 29;
				break;
			case 1:
				e = (int) 87;
				break;
			case 2:
				e = (int) 46;
				break;
			case 3:
				e = (int) 7;
				break;
			default:
				e = (int) 13;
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
				e = (int) 29;
				break;
			case 1:
				e = (int) 87;
				break;
			case 2:
				e = (int) 46;
				break;
			case 3:
				e = (int) 7;
				break;
			default:
				e = (int) 13;
				break;
			}
			c[x] = (char) (c[x] ^ e);
		}
		MESSAGES[1] = new String(c).intern();
		c = "".toCharArray();
		l = c.length;
		for (int x = 0; x < l; x++) {
			int e = 0;
			switch (x % 5) {
			case 0:
				e = (int) 29;
				break;
			case 1:
				e = (int) 87;
				break;
			case 2:
				e = (int) 46;
				break;
			case 3:
				e = (int) 7;
				break;
			default:
				e = (int) 13;
				break;
			}
			c[x] = (char) (c[x] ^ e);
		}
		MESSAGES[2] = new String(c).intern();
		c = "".toCharArray();
		l = c.length;
		for (int x = 0; x < l; x++) {
			int e = 0;
			switch (x % 5) {
			case 0:
				e = (int) 29;
				break;
			case 1:
				e = (int) 87;
				break;
			case 2:
				e = (int) 46;
				break;
			case 3:
				e = (int) 7;
				break;
			default:
				e = (int) 13;
				break;
			}
			c[x] = (char) (c[x] ^ e);
		}
		MESSAGES[3] = new String(c).intern();
		c = "".toCharArray();
		l = c.length;
		for (int x = 0; x < l; x++) {
			int e = 0;
			switch (x % 5) {
			case 0:
				e = (int) 29;
				break;
			case 1:
				e = (int) 87;
				break;
			case 2:
				e = (int) 46;
				break;
			case 3:
				e = (int) 7;
				break;
			default:
				e = (int) 13;
				break;
			}
			c[x] = (char) (c[x] ^ e);
		}
		MESSAGES[4] = new String(c).intern();
		c = "".toCharArray();
		l = c.length;
		for (int x = 0; x < l; x++) {
			int e = 0;
			switch (x % 5) {
			case 0:
				e = (int) 29;
				break;
			case 1:
				e = (int) 87;
				break;
			case 2:
				e = (int) 46;
				break;
			case 3:
				e = (int) 7;
				break;
			default:
				e = (int) 13;
				break;
			}
			c[x] = (char) (c[x] ^ e);
		}
		MESSAGES[5] = new String(c).intern();
		c = "".toCharArray();
		l = c.length;
		for (int x = 0; x < l; x++) {
			int e = 0;
			switch (x % 5) {
			case 0:
				e = (int) 29;
				break;
			case 1:
				e = (int) 87;
				break;
			case 2:
				e = (int) 46;
				break;
			case 3:
				e = (int) 7;
				break;
			default:
				e = (int) 13;
				break;
			}
			c[x] = (char) (c[x] ^ e);
		}
		MESSAGES[6] = new String(c).intern();
	}

	private DelimitedStrings() {
		// no instances
	}

	/**
	 * Writes each int in decimal with DELIMITER_CHAR only between values: {4, -2, 17} gives
	 * "4|-2|17", an empty array gives an empty string and null gives null.
	 */
	public static String joinInts(int[] ints) {
		if (ints == null)
			return null;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ints.length; i++) {
			if (i > 0) {
				sb.append(DELIMITER_CHAR);
			}
			sb.append(ints[i]);
		}

		return sb.toString();
	}

	/**
	 * Null stays null and whitespace-only input returns the shared EMPTY_INTS; otherwise every
	 * piece is trimmed before Integer.parseInt, so spaces around a number are accepted.
	 */
	public static int[] splitInts(String s) {
		if (s == null)
			return null;
		int[] intvals;
		String[] strvals;
		s = s.trim();
		if (s.length() == 0) {
			intvals = EMPTY_INTS;
		} else {
			strvals = RegexHelpers.split(s, DELIMITER);
			intvals = new int[strvals.length];
			for (int i = 0; i < strvals.length; i++) {
				try {
					intvals[i] = Integer.parseInt(strvals[i].trim());
				} catch (NumberFormatException nfe) {
					// The new exception carries the whole trimmed input and the piece that failed,
					// but not the original exception as its cause.
					throw new NumberFormatException(MESSAGES[5] + s
							+ MESSAGES[6] + MESSAGES[4] + strvals[i] + "");
				}
			}
		}
		return intvals;
	}

	/**
	 * Join some strings with the delimiter. Null strings are not allowed.
	 * 
	 * @throws IllegalArgumentException
	 *             if the delimiter is contained in the strings
	 */
	@Deprecated
	public static String join(String... strings) {
		// A null array, not a null element, is the case that returns null from joinArray.
		return joinArray(strings, DELIMITER_CHAR);
	}

	/**
	 * @see #join(String...)
	 */
	@Deprecated
	public static String joinOrEmpty(String... strings) {
		String s = joinArray(strings, DELIMITER_CHAR);
		// Only a null strings array gets here as null, so that case becomes an empty string.
		return s == null ? "" : s;
	}

	/**
	 * A null collection is the only input for which joinWithSeparator returns null; mapping it to
	 * an empty string makes it look the same as an empty collection.
	 */
	public static String joinCollection(Collection<String> values) {
		String s = joinWithSeparator(values, DELIMITER_CHAR);
		return s == null ? "" : s;
	}

	public static String joinCollectionWith(Collection<String> values,
			char delim) {
		String s = joinWithSeparator(values, delim);
		return s == null ? "" : s;
	}

	/**
	 * The null check must come before CollectionUtil.asList, so that a null array gives null
	 * instead of reaching the list wrapper.
	 */
	public static String joinArray(String[] values, char delim) {

		if (values == null) {
			return null;
		}

		return joinWithSeparator(CollectionUtil.asList(values), delim);
	}

	/**
	 * Joins the values with the given delimiter.
	 * 
	 * @param values
	 *            Collection of Strings to join
	 * @param delimiter
	 *            The character which is placed between each value in the
	 *            returned string
	 * @return the joined string
	 */
	public static String joinWithSeparator(Collection<String> values,
			char delimiter) {

		if (values == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String value : values) {

			// Each value is checked just before it is appended. A bad third value throws after two
			// were appended, but the builder is then dropped and nothing is returned. A null
			// element throws NullPointerException from indexOf inside the check.
			DelimiterChecks.checkNoDelimiter(value, delimiter);

			// The first flag keeps the delimiter strictly between values: ["a", "b"] with ','
			// gives "a,b", never ",a,b".
			if (!first) {
				sb.append(delimiter);
			}

			sb.append(value);

			first = false;
		}
		return sb.toString();
	}

	/**
	 * Joins the inclusive index range start to end: ["a", "b", "c", "d"] with 1, 2 and '/' gives
	 * "b/c", and start equal to end gives that one element with no delimiter.
	 */
	public static String joinRange(List<String> values, int start, int end,
			char delimiter) {

		if (values == null) {
			return null;
		}

		// Reversed ranges are rejected before the list is read.
		if (start > end) {
			throw new IllegalArgumentException(MESSAGES[0] + start
					+ MESSAGES[1] + end + "");
		}

		// end must be a valid index: a list of size 4 allows an end of at most 3, since the loop
		// reads values.get(end).
		if (end >= values.size()) {
			throw new IllegalArgumentException(MESSAGES[3] + end
					+ MESSAGES[2] + values.size() + "");
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (int i = start; i <= end; i++) {
			String value = values.get(i);

			DelimiterChecks.checkNoDelimiter(value, delimiter);

			if (!first) {
				sb.append(delimiter);
			}

			sb.append(value);

			first = false;

		}
		return sb.toString();
	}

	/**
	 * Joins two strings, prints the result, then splits it again and prints how many pieces come
	 * back.
	 */
	public static void printJoinDemo(String[] args) {
		String result = join("", "");
		System.out.println(result);
		String[] split = split(result);
		System.out.println(split.length);

	}

	public static String[] split(String value) {
		// Returns null for null input, unlike splitOrEmpty, which gives the empty array.
		return splitBy(value, DELIMITER);
	}

	public static String[] splitOrDefault(String value, String[] defaultValue) {
		String[] split = splitBy(value, DELIMITER);
		// The default is used only for null input; blank input still returns the empty array, not
		// defaultValue.
		return split == null ? defaultValue : split;
	}

	/**
	 * The separator is a regex, so a literal char with special meaning must be quoted first, as
	 * splitByChar does. Only the whole value is trimmed here, not each piece.
	 */
	public static String[] splitBy(String value, String separatorAsRegex) {
		if (value == null) {
			return null;
		}

		String value2 = value.trim();

		// Blank input is handled here, so RegexHelpers.split is only called with non-empty text.
		if (value2.length() == 0) {
			return EMPTY_STRINGS;
		}

		return RegexHelpers.split(value2, separatorAsRegex);
	}

	public static String[] splitOrEmpty(String value) {
		String[] split = split(value);
		return split == null ? EMPTY_STRINGS : split;
	}

	public static String[] splitByChar(String value, char separator) {
		// Pattern.quote makes the char match literally: unquoted, '.' would match any char and '|'
		// would mean alternation. Null input gives an empty array, never null.
		String[] split = splitBy(value, Pattern.quote(separator + ""));
		return split == null ? EMPTY_STRINGS : split;
	}

	/**
	 * Values are not checked against the delimiter. A null element throws NullPointerException at
	 * longValue. {3L, 40L} with ',' gives "3,40".
	 */
	public static String joinLongs(Collection<Long> values, char delimiter) {

		if (values == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Long value : values) {

			if (!first) {
				sb.append(delimiter);
			}

			sb.append(value.longValue());

			first = false;
		}
		return sb.toString();
	}

}

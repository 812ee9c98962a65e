/*
 * Writes a string-to-string map as key=value entries separated by DELIMITER_CHAR, and reads that
 * form back. format refuses null keys or values and any key or value containing either delimiter,
 * so each entry has exactly one '='. parse handles null and blank input, demands at least one '=',
 * then calls parseUnchecked. parseUnchecked splits entries with ENTRY_DELIMITER and then splits
 * each entry at '=' into a new HashMap, rejecting bad entries and repeated keys.
 */
package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Every key-value pair yields a String (value) for every String (key). Keys,
 * and values cannot have the '=' character or the delimiter. by default, these
 * are '=' and '|'
 * 
 */
public class KeyValueCodec {

	public static final char PAIR_DELIMITER = DelimitedStrings.DELIMITER_CHAR;
	public static final char KEY_VALUE_DELIMITER = '=';
	private static final String ENTRY_DELIMITER;
	/**
	 * Message text by slot: 0 for a malformed entry, 1 for a repeated key, 2 for a null key and 3
	 * for a null value.
	 */
	private static final String[] MESSAGES = new String[(int) 4];

	static {
		char[] c = "".toCharArray();
		int l = c.length;
		for (int x = 0; x < l; x++) {
			int e = 0;
			switch (x % 5) {
			case 0:
				e = (int) 110;
				break;
			case 1:
				e = (int) 78;
				break;
			case 2:
				e = (int) 90;
				break;
			case 3:
				e = (int) 86;
				break;
			default:
				e = (int) 119;
				break;
			}
			c[x] = (char) (c[x] ^ e);
		}
		ENTRY_DELIMITER = new String(c).intern();
		c = "".toCharArray();
		l = c.length;
		for (int x = 0; x < l; x++) {
			int e = 0;
			switch (x % 5) {
			case 0:
				e = (int) 110;
				break;
			case 1:
				e = (int) 78;
				break;
			case 2:
				e = (int) 90;
				break;
			case 3:
				e = (int) 86;
				break;
			default:
				e = (int) 119;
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
				e = (int) 110;
				break;
			case 1:
				e = (int) 78;
				break;
			case 2:
				e = (int) 90;
				break;
			case 3:
				e = (int) 86;
				break;
			default:
				e = (int) 119;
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
				e = (int) 110;
				break;
			case 1:
				e = (int) 78;
				break;
			case 2:
				e = (int) 90;
				break;
			case 3:
				e = (int) 86;
				break;
			default:
				e = (int) 119;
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
				e = (int) 110;
				break;
			case 1:
				e = (int) 78;
				break;
			case 2:
				e = (int) 90;
				break;
			case 3:
				e = (int) 86;
				break;
			default:
				e = (int) 119;
				break;
			}
			c[x] = (char) (c[x] ^ e);
		}
		MESSAGES[3] = new String(c).intern();
	}

	private KeyValueCodec() {
		// no instances
	}

	/**
	 * Entries follow the map's own iteration order, which for a HashMap is not fixed. {a=1} gives
	 * "a=1", two entries give for example "a=1|b=2", and an empty map gives an empty string.
	 */
	public static String format(Map<String, String> keyValues) {

		if (keyValues == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : keyValues.keySet()) {

			if (key == null) {
				throw new IllegalArgumentException(MESSAGES[2]);
			}

			// The value is looked up by key, so a key that is present but mapped to null is still
			// refused.
			String value = keyValues.get(key);

			if (value == null) {
				throw new IllegalArgumentException(MESSAGES[3]);
			}

			// All four checks run before anything is appended. A value such as "x=y" is refused
			// because its entry would split into three parts and parse would reject it.
			DelimiterChecks.checkNoDelimiter(key, PAIR_DELIMITER);
			DelimiterChecks.checkNoDelimiter(value, PAIR_DELIMITER);
			DelimiterChecks.checkNoDelimiter(key, KEY_VALUE_DELIMITER);
			DelimiterChecks.checkNoDelimiter(value, KEY_VALUE_DELIMITER);

			if (!first) {
				sb.append(PAIR_DELIMITER);
			}

			sb.append(key).append(KEY_VALUE_DELIMITER).append(value);

			first = false;
		}

		return sb.toString();
	}

	public static Map<String, String> parse(String keyValueString) {
		if (keyValueString == null)
			return null;

		// Only the ends of the whole string are trimmed; spaces around single keys and values are
		// kept.
		keyValueString = keyValueString.trim();

		if (keyValueString.length() == 0) {
			// Blank input returns the map from CollectionUtil.emptyMap() instead of a new HashMap.
			return CollectionUtil.emptyMap();
		}

		// This is only a quick check of the whole string; an entry with no '=' among valid ones is
		// still caught per entry in parseUnchecked.
		if (keyValueString.indexOf(KEY_VALUE_DELIMITER) == -1) {
			throw new IllegalArgumentException(MESSAGES[0] + keyValueString
					+ "");
		}

		return parseUnchecked(keyValueString);
	}

	/**
	 * Parses the pairs without first checking for a key-value delimiter.
	 */
	public static Map<String, String> parseUnchecked(String keyValueString) {
		// Callers that use parseUnchecked directly skip parse's null, trim and blank handling, so
		// null input reaches RegexHelpers.split.
		Map<String, String> kvs = new HashMap<>();
		String[] kvStrings = RegexHelpers.split(keyValueString, ENTRY_DELIMITER);

		// '=' has no special regex meaning, so it matches literally; the pattern is compiled once,
		// outside the loop.
		Pattern kvPattern = Pattern.compile(KEY_VALUE_DELIMITER + "");
		for (String kv : kvStrings) {
			// Limit -1 keeps trailing empty parts: "a=" splits to ["a", ""] and maps a to an empty
			// value. With the default limit the empty part would be dropped and the length check
			// would reject the entry.
			String[] split = kvPattern.split(kv, -1);

			// Each entry needs exactly one '=': "a" gives one part and "a=b=c" gives three, and
			// both are rejected with the whole input in the message.
			if (split.length != 2) {
				throw new IllegalArgumentException(MESSAGES[0]
						+ keyValueString + "");
			}

			// Split parts are never null, so a non-null result from put means the key already
			// appeared earlier in this input.
			if (kvs.put(split[0], split[1]) != null) {
				throw new IllegalArgumentException(MESSAGES[1]
						+ keyValueString + "");
			}
		}

		return kvs;
	}

}

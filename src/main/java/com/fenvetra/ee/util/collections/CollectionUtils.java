/*
 * Static helpers that convert between arrays, sets and lists of longs, join arrays, fill and hash
 * arrays, and turn objects and lists into text. The text helpers share the seven-slot STRINGS
 * table. The static initializer fills that table once, when the class loads, before any method can
 * read it. safeToString sends arrays and collections to CollectionFormatter and otherwise uses
 * toString. joinTruncated builds a bracketed list that stops once the output passes a length
 * limit, and truncationMarker supplies the text placed at each cut.
 */
package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CollectionUtils {

	/**
	 * Slots 0 to 6 are read by truncationMarker, safeToString and joinTruncated; the array is
	 * assigned only at the very end of the static initializer.
	 */
	private static final String[] STRINGS;

	/**
	 * The private constructor keeps this class a holder of static methods only.
	 */
	private CollectionUtils() {
	}

	/**
	 * A null array counts as empty, so concat(null, null) gives an empty list. The result is
	 * always a new ArrayList holding a's elements before b's, null elements included.
	 */
	public static <T> List<T> concat(T a[], T b[]) {
		List<T> joined = new ArrayList<T>();
		if (a != null) {
			for (T t : a) {
				joined.add(t);
			}
		}
		if (b != null) {
			for (T t : b) {
				joined.add(t);
			}
		}
		return joined;
	}

	/**
	 * Copies in the set's iteration order. A null set returns null, and a null element throws
	 * NullPointerException when the loop unboxes it.
	 */
	public static long[] setToLongArray(Set<Long> s) {
		if (s == null) {
			return null;
		}
		long r[] = new long[s.size()];
		int i = 0;
		for (long l : s) {
			r[i++] = l;
		}
		return r;
	}

	/**
	 * Works like setToLongArray but keeps the list's order; a null element again fails on
	 * unboxing.
	 */
	public static long[] listToLongArray(List<Long> s) {
		if (s == null) {
			return null;
		}
		long r[] = new long[s.size()];
		int i = 0;
		for (long l : s) {
			r[i++] = l;
		}
		return r;
	}

	/**
	 * A negative count throws NegativeArraySizeException, and a count above array.length makes
	 * System.arraycopy throw. A count of 0 gives an empty array.
	 */
	public static int[] copyPrefix(int[] array, int count) {
		int[] r = new int[count];
		System.arraycopy(array, 0, r, 0, count);
		return r;
	}

	/**
	 * The list is presized to array.length, so it never grows while each value is boxed.
	 */
	public static List<Long> toLongList(long[] array) {
		if (array == null) {
			return null;
		}
		List<Long> l = new ArrayList<Long>(array.length);
		for (long o : array) {
			l.add(o);
		}
		return l;
	}

	/**
	 * Never returns null: a null argument yields an empty string.
	 */
	public static String safeToString(Object o) {
		String s = "";
		if (o != null) {
			if (ReflectionUtil.isArrayType(o.getClass())) {
				s = CollectionFormatter.arrayToString(o);
			} else if (CollectionFormatter.isCollection(o)) {
				s = CollectionFormatter.collectionToString(o);
			} else {
				// If toString throws, the exception is caught and replaced by text built from the
				// exception's class name and the object's class name, so rendering an object
				// cannot fail here.
				try {
					s = o.toString();
				} catch (Exception e) {
					s = STRINGS[3] + ReflectionUtil.getClassName(e.getClass()) + STRINGS[2] + ReflectionUtil.getClassName(o.getClass());
				}
			}
		}
		return s;
	}

	/**
	 * Every slot holds the same reference t, not a copy of it.
	 */
	public static <T> T[] filledArray(T t, int size) {
		@SuppressWarnings("unchecked") T[] ts = (T[]) ReflectionUtil.newArray(t, size);
		for (int i = 0; i < size; i++) {
			ts[i] = t;
		}
		return ts;
	}

	/**
	 * A null varargs array, as in listOf((Object[]) null), gives an empty mutable list instead of
	 * failing.
	 */
	public static <T> List<T> listOf(T... ts) {
		if (ts == null) {
			return new ArrayList<T>(0);
		}
		return CollectionUtil.asList(ts);
	}

	/**
	 * Follows the 31-multiplier scheme of java.util.Arrays.hashCode(Object[]), and a null array
	 * gives 0. For example, {null, "a"} gives 31*1+0 = 31, then 31*31+97 = 1058.
	 */
	public static <T> int arrayHashCode(T[] array) {
		if (array == null) {
			return 0;
		} else {
			int code = 1;
			for (T t : array) {
				code = 31 * code + (t == null ? 0 : t.hashCode());
			}
			return code;
		}
	}

	@SuppressWarnings("boxing")
	public static <T> String joinTruncated(ArrayList<T> list, final int truncateAfter) {
		if (list == null) {
			return STRINGS[4];
		}
		int iMax = list.size() - 1;
		if (iMax == -1)
			return STRINGS[5];
		StringBuilder b = new StringBuilder();
		b.append('[');
		for (int i = 0;; i++) {
			String entry = String.valueOf(list.get(i));
			// An entry longer than the limit is cut to its first truncateAfter characters and
			// followed by a marker. With the debug flag set, the full entry is appended after the
			// marker as well.
			if (entry.length() > truncateAfter) {
				b.append(entry.substring(0, truncateAfter));
				b.append(truncationMarker(truncateAfter));
				if (AgentFlags.DEBUG_PRINT_ALL_CONVERTED_OBJECTS) {
					b.append(entry);
				}
			} else {
				b.append(entry);
			}
			// The last entry always closes the bracket, even when the builder is already past the
			// limit.
			if (i == iMax) {
				return b.append(']').toString();
			}
			// This check measures the whole builder, bracket included. With truncateAfter 3 and
			// ["abcdef", "x"], the first entry yields "[abc" plus a marker, which is over 3
			// characters. The method then returns without reaching "x" or adding a closing
			// bracket.
			if (b.length() > truncateAfter) {
				b.append(truncationMarker(truncateAfter));
				return b.toString();
			}
			b.append(STRINGS[6]);
		}
	}

	/**
	 * The limit number is placed between STRINGS[0] and STRINGS[1].
	 */
	public static String truncationMarker(final int truncateAfter) {
		return STRINGS[0] + truncateAfter + STRINGS[1];
	}

	// Builds the string table used by the methods above.
	static {
  		// All seven slots come from the same loop: each character is XORed with a key that repeats
  		// every five positions, and the result is interned.
  		String[] strings = new String[7];
		char[] chars = "".toCharArray();
		int length = chars.length;
		int i = 0;
		while (length > i) {
  			char c = chars[i];
  			char _k;
  			switch (i % 5) {
  				case 0:
  					_k = 'Q';
					break;
				case 1:
  					_k = '\r';
					break;
				case 2:
  					_k = '!';
					break;
				case 3:
  					_k = '\u0016';
					break;
				default:
  					_k = '.';
					break;
			}
			chars[i] = (char) (c ^ _k);
			i++;
		}
		String string = new String(chars).intern();
		strings[0] = string;

		char[] chars_ = "".toCharArray();
		int length_ = chars_.length;
		int i_ = 0;
		while (length_ > i_) {
  			char c = chars_[i_];
  			char _k;
  			switch (i_ % 5) {
  				case 0:
  					_k = 'Q';
					break;
				case 1:
  					_k = '\r';
					break;
				case 2:
  					_k = '!';
					break;
				case 3:
  					_k = '\u0016';
					break;
				default:
  					_k = '.';
					break;
			}
			chars_[i_] = (char) (c ^ _k);
			i_++;
		}
		String string_ = new String(chars_).intern();
		strings[1] = string_;

		char[] chars_1 = "".toCharArray();
		int length_1 = chars_1.length;
		int i_1 = 0;
		while (length_1 > i_1) {
  			char c = chars_1[i_1];
  			char _k;
  			switch (i_1 % 5) {
  				case 0:
  					_k = 'Q';
					break;
				case 1:
  					_k = '\r';
					break;
				case 2:
  					_k = '!';
					break;
				case 3:
  					_k = '\u0016';
					break;
				default:
  					_k = '.';
					break;
			}
			chars_1[i_1] = (char) (c ^ _k);
			i_1++;
		}
		String string_1 = new String(chars_1).intern();
		strings[2] = string_1;

		char[] chars_2 = "".toCharArray();
		int length_2 = chars_2.length;
		int i_2 = 0;
		while (length_2 > i_2) {
  			char c = chars_2[i_2];
  			char _k;
  			switch (i_2 % 5) {
  				case 0:
  					_k = 'Q';
					break;
				case 1:
  					_k = '\r';
					break;
				case 2:
  					_k = '!';
					break;
				case 3:
  					_k = '\u0016';
					break;
				default:
  					_k = '.';
					break;
			}
			chars_2[i_2] = (char) (c ^ _k);
			i_2++;
		}
		String string_2 = new String(chars_2).intern();
		strings[3] = string_2;

		char[] chars_3 = "".toCharArray();
		int length_3 = chars_3.length;
		int i_3 = 0;
		while (length_3 > i_3) {
  			char c = chars_3[i_3];
  			char _k;
  			switch (i_3 % 5) {
  				case 0:
  					_k = 'Q';
					break;
				case 1:
  					_k = '\r';
					break;
				case 2:
  					_k = '!';
					break;
				case 3:
  					_k = '\u0016';
					break;
				default:
  					_k = '.';
					break;
			}
			chars_3[i_3] = (char) (c ^ _k);
			i_3++;
		}
		String string_3 = new String(chars_3).intern();
		strings[4] = string_3;

		char[] chars_4 = "".toCharArray();
		int length_4 = chars_4.length;
		int i_4 = 0;
		while (length_4 > i_4) {
  			char c = chars_4[i_4];
  			char _k;
  			switch (i_4 % 5) {
  				case 0:
  					_k = 'Q';
					break;
				case 1:
  					_k = '\r';
					break;
				case 2:
  					_k = '!';
					break;
				case 3:
  					_k = '\u0016';
					break;
				default:
  					_k = '.';
					break;
			}
			chars_4[i_4] = (char) (c ^ _k);
			i_4++;
		}
		String string_4 = new String(chars_4).intern();
		strings[5] = string_4;

		char[] chars_5 = "".toCharArray();
		int length_5 = chars_5.length;
		int i_5 = 0;
		while (length_5 > i_5) {
  			char c = chars_5[i_5];
  			char _k;
  			switch (i_5 % 5) {
  				case 0:
  					_k = 'Q';
					break;
				case 1:
  					_k = '\r';
					break;
				case 2:
  					_k = '!';
					break;
				case 3:
  					_k = '\u0016';
					break;
				default:
  					_k = '.';
					break;
			}
			chars_5[i_5] = (char) (c ^ _k);
			i_5++;
		}
		String string_5 = new String(chars_5).intern();
		strings[6] = string_5;
		// The table is assigned last, so readers only ever see it fully filled.
		STRINGS = strings;
	}
}

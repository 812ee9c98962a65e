package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.ReferenceHashMap;
import com.fenvetra.ee.util.logging.Logger2;
import com.fenvetra.ee.util.string.RegexHelpers;
import com.fenvetra.ee.util.string.StringConfigParser;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Decides per class whether traversal should stop at its instances; results are cached.
 */
public class ClassTraversalFilter {

	private static Class[] trustedTypes = { StackTraceElement.class,
			Throwable.class, String.class, Number.class, Boolean.class,
			AtomicBoolean.class, StringBuilder.class, StringBuffer.class,
			WeakReference.class, SoftReference.class, PhantomReference.class,
			AtomicReference.class, ReferenceHashMap.class, Map.class,
			Collection.class };

	private static String[] trustedNames;

	private static String[] trustedSimpleNames;

	private static String[] trustedPrefixes;

	private static String[] patternSources;

	private static Pattern excludedPattern;

	private static ConcurrentMap<Class, Object> negativeCache;

	private static ConcurrentMap<Class, Object> positiveCache;

	private static Object sentinel;

	static {
		trustedNames = new String[] { decodeText(prepareChars("")) };

		trustedSimpleNames = new String[] { decodeText(prepareChars("")),
				decodeText(prepareChars("")), decodeText(prepareChars("")),
				decodeText(prepareChars("")) };

		trustedPrefixes = new String[] { decodeText(prepareChars(""))

		};

		ClassTraversalFilter.patternSources = new String[] {
				decodeText(prepareChars("")), decodeText(prepareChars("")),
				decodeText(prepareChars("")), decodeText(prepareChars("")),
				decodeText(prepareChars("")), decodeText(prepareChars("")),
				decodeText(prepareChars("")), decodeText(prepareChars("")),
				decodeText(prepareChars("")), decodeText(prepareChars("")),
				decodeText(prepareChars("")), decodeText(prepareChars("")),
				decodeText(prepareChars("")), decodeText(prepareChars("")),
				decodeText(prepareChars("")), decodeText(prepareChars("")),
				decodeText(prepareChars("")), decodeText(prepareChars("")),
				decodeText(prepareChars("")), decodeText(prepareChars("")),
				decodeText(prepareChars("")), decodeText(prepareChars("")),
				decodeText(prepareChars("")) };

		final Set<String> patterns = new HashSet();

		for (final String source : ClassTraversalFilter.patternSources) {
			patterns.add(source);
		}

		ClassTraversalFilter.excludedPattern = RegexHelpers.buildPattern(
				patterns, false);

		ClassTraversalFilter.negativeCache = new ReferenceHashMap();

		ClassTraversalFilter.positiveCache = new ReferenceHashMap();

		ClassTraversalFilter.sentinel = new Object();
	}

	private Logger2 log;

	private Set<String> defaultExcluded;

	private Set<String> defaultIncluded;

	private AtomicReference<Set<String>> excludedPrefixes;

	private AtomicReference<Set<String>> includedPrefixes;

	ClassTraversalFilter(final Logger2 log) {
		this.defaultExcluded = Collections.emptySet();
		this.defaultIncluded = Collections.emptySet();
		this.excludedPrefixes = new AtomicReference(defaultExcluded);
		this.includedPrefixes = new AtomicReference(defaultIncluded);
		this.log = log;
	}

	public void setExcludedPrefixes(final Set<String> excludedPrefixes) {
		this.excludedPrefixes.set(excludedPrefixes);
	}

	public void setIncludedPrefixes(final Set<String> includedPrefixes) {
		this.includedPrefixes.set(includedPrefixes);
	}

	public boolean shouldTraverse(final Class clazz) {
		boolean b;
		boolean result;
		b = AgentFlags.breakLoops;
		result = false;
		final String name = clazz.getName();
		final String simpleName = StringConfigParser.toSimpleName(name);
		if (ClassTraversalFilter.positiveCache.containsKey(clazz)) {
			return true;
		}
		if (ClassTraversalFilter.negativeCache.containsKey(clazz)) {
			return false;
		}
		try {
			final Class[] arr = ClassTraversalFilter.trustedTypes;
			final int len = arr.length;
			for (int c = 0; c < len; ++c) {
				if (arr[c].isAssignableFrom(clazz)) {
					return result = true;
				}
				if (b) {
					break;
				}
			}
			final String[] trustedNames = ClassTraversalFilter.trustedNames;
			int length = trustedNames.length;
			int n = 0;
			while (n < length) {
				if (name.equals(trustedNames[n])) {
					return result = true;
				}
				++n;
				if (b) {
					break;
				}
			}
			final String[] simpleNames = ClassTraversalFilter.trustedSimpleNames;
			length = simpleNames.length;
			int c = 0;
			while (c < length) {
				if (simpleName.equals(simpleNames[c])) {
					return result = true;
				}
				++c;
				if (b) {
					break;
				}
			}
			final String[] array2 = ClassTraversalFilter.trustedPrefixes;
			length = array2.length;
			int m = 0;
			while (m < length) {
				if (simpleName.startsWith(array2[m])) {
					return result = true;
				}
				++m;
				if (b) {
					break;
				}
			}
			final Set<String> included = this.includedPrefixes.get();
			if (included.size() > 0) {
				for (final String prefix : included) {
					if (name.startsWith(prefix)) {
						return result = true;
					}
					if (b) {
						break;
					}
				}
			}
			if (ClassTraversalFilter.excludedPattern.matcher(name).matches()) {
				return result = false;
			}
			for (final String prefix : this.excludedPrefixes.get()) {
				if (name.startsWith(prefix)) {
					return result = false;
				}
				if (b) {
					break;

				}
			}
			return result = true;
		} finally {
			if (!result) {
				if (ClassTraversalFilter.negativeCache.putIfAbsent(clazz,
						ClassTraversalFilter.sentinel) == null
						&& this.log.isTraceEnabled()) {
					this.log.trace(ClassTraversalFilter.strings[1] + clazz);
				}
			} else if (ClassTraversalFilter.positiveCache.putIfAbsent(clazz,
					ClassTraversalFilter.sentinel) == null
					&& this.log.isTraceEnabled()) {
				this.log.trace(ClassTraversalFilter.strings[0] + clazz);
			}
		}
	}

	private static final String[] strings;

	private static char[] prepareChars(final String str) {
		final char[] chars = str.toCharArray();
		if (chars.length == 1) {
			final int n = 0;
			chars[n] ^= 0xF;
		}
		return chars;
	}

	private static String decodeText(char[] chars) {
		for (int length = chars.length, i = 0; length > i; ++i) {
			final char c = chars[i];
			char c2 = '\0';
			switch (i % 5) {
			case 0:
				c2 = '\u0075';
				break;
			case 1:
				c2 = '+';
				break;
			case 2:
				c2 = '\u0067';
				break;
			case 3:
				c2 = 'x';
				break;
			default:
				c2 = '\u000f';
				break;
			}
			chars[i] = (char) (c ^ c2);
		}
		final String text = new String(chars);
		final String text2 = text.intern();
		return text2;
	}

	static {
		strings = new String[] { decodeText(prepareChars("")),
				decodeText(prepareChars("")), };
	}

}

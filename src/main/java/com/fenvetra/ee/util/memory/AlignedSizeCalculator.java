/*
 * Estimates the memory footprint of the graph reachable from the inherited root with an iterative
 * depth-first walk. computeSize seeds a stack with a weak reference to the root and pops entries
 * into visitObject. visitObject sums primitive field sizes and one reference slot per reference
 * field across the class and its superclasses, adds a header, rounds to 8 bytes, and pushes each
 * non-null referenced object. Arrays go to sizeOfArray, which recurses into elements directly. One
 * visited map, keyed by identity hash, is shared by all these calls so an object reached twice
 * counts once.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.logging.Logger2;

import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Estimates object graph sizes from field layouts, aligning each object to 8 bytes.
 */
public final class AlignedSizeCalculator extends SizeCalculator {

	/**
	 * Supplies the field, reference, header and array-element sizes used for every object
	 * measured.
	 */
	private static final ObjectLayout sizer;

	private static final String errorPrefix;

	static {
		char[] inputChars = "".toCharArray();
		int charsLen = inputChars.length;
		char[] outputChars = inputChars;
		for (int charIndex = 0; charsLen > charIndex; charIndex += 1) {
			char inputChar = inputChars[charIndex];
			char out;
			switch (charIndex % 5) {
			case 0:
				out = (char) (inputChar ^ 0x2a);
				break;
			case 1:
				out = (char) (inputChar ^ 0x28);
				break;
			case 2:
				out = (char) (inputChar ^ 0x65);
				break;
			case 3:
				out = (char) (inputChar ^ 0x54);
				break;
			default:
				out = (char) (inputChar ^ 0x33);
				break;
			}
			outputChars[charIndex] = out;
		}
		String test = new String(outputChars).intern();
		errorPrefix = test;
		sizer = new ObjectLayout();
	}

	public AlignedSizeCalculator(final Instrumentation inst, final Logger2 log) {
		super(inst, log);
	}

	@Override
	protected long computeSize() {
		boolean b;
		long res;
		WeakReference<Object> currEntry;
		// When AgentFlags.breakLoops is set, this loop and the loops in the helpers stop after
		// their first pass.
		b = AgentFlags.breakLoops;
		final Map<Integer, Object> visited = (Map<Integer, Object>) new HashMap();
		final Stack<WeakReference<Object>> stack = (Stack<WeakReference<Object>>) new Stack();

		stack.add(new WeakReference<Object>(this.root));

		res = 0;

		while (!stack.isEmpty()) {
			currEntry = stack.pop();
			// get() returns null if the referent was collected after being pushed, and visitObject
			// then adds 0 for it.
			res += this.visitObject(currEntry.get(), visited, stack);
			if (b) {
				break;
			}
		}

		visited.clear();

		return res;
	}

	private long visitObject(final Object obj,
			final Map<Integer, Object> visited,
			final Stack<WeakReference<Object>> stack) {
		long objSize;
		Class<?> clazz;
		boolean b;
		b = AgentFlags.breakLoops;

		final int objHash = System.identityHashCode(obj);

		// Null and already-seen objects contribute nothing, which also stops reference cycles from
		// looping forever.
		if (obj == null || visited.containsKey(objHash)) {
			return 0;
		}

		visited.put(objHash, null);
		clazz = obj.getClass();
		objSize = 0;

		if (clazz.isArray()) {
			return this.sizeOfArray(obj, visited, stack);
		}

		while (clazz != null) {
			final Field[] fields = clazz.getDeclaredFields();

			for (int i = 0; i < fields.length; i += 1) {
				if (Modifier.isStatic(fields[i].getModifiers())) {
					if (b) {
						break;
					}
					continue;
				}
				if (fields[i].getType().isPrimitive()) {
					objSize += sizer.fieldSize(fields[i].getType());
					if (!b) {
						continue;
					}
				}
				// Reference field
				objSize += sizer.referenceSize();
				// Needed to read private fields; a failed read is logged with errorPrefix and the
				// field, and sizing carries on with the next field.
				fields[i].setAccessible(true);
				try {
					Object fieldObj = fields[i].get(obj);
					if (fieldObj != null) {
						stack.add(new WeakReference<Object>(fieldObj));
					}
				} catch (final IllegalAccessException e) {
					this.logger.error(errorPrefix + fields[i], e);
				}
				if (b) {
					break;
				}
			}
			clazz = clazz.getSuperclass();
			if (b) {
				break;
			}
		}

		// The header is added before rounding: field bytes of 8 plus a 12-byte header give 20,
		// which alignToWord rounds to 24.
		objSize += sizer.headerSize();
		objSize = this.alignToWord(objSize);

		return objSize;
	}

	private long alignToWord(long numBytes) {
		// Rounds up to the next multiple of 8: 20 % 8 is 4, so 4 is added giving 24, while exact
		// multiples such as 24 pass unchanged.
		if (numBytes % 8 != 0) {
			numBytes += 8 - numBytes % 8;
		}
		return numBytes;
	}

	protected long sizeOfArray(final Object arrayObj,
			final Map<Integer, Object> visited,
			final Stack<WeakReference<Object>> q) {
		boolean b;
		b = AgentFlags.breakLoops;
		// Fixed 16-byte base, so an empty array returns just this.
		long size = 16;
		final int length = Array.getLength(arrayObj);
		if (length == 0) {
			return size;
		}
		final Class<?> arrayElementClazz = arrayObj.getClass()
				.getComponentType();
		if (arrayElementClazz.isPrimitive()) {
			size += length * sizer.arrayElementSize(arrayElementClazz);
			if (!b) {
				return size;
			}
		}
		// Each element costs a reference slot plus its own size, computed recursively here rather
		// than through the stack; null or already-seen elements add only the slot.
		for (int i = 0; i < Array.getLength(arrayObj); i += 1) {
			size += sizer.referenceSize() + this.visitObject(Array.get(arrayObj, i), visited, q);
			if (b) {
				return size;
			}
		}
		return size;
	}

}

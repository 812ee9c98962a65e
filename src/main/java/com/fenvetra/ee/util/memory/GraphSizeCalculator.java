/*
 * Measures the graph reachable from the inherited root by adding the objectSizer's size for each
 * distinct object. computeSize visits the root, then pops objects from an explicit stack until it
 * is empty. visitObject records each object's identity hash in the shared visited map, adds its
 * size, and pushes every non-null reference field value or array element. Superclass field
 * scanning is capped by maxDepth, and the total is logged at debug level.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.logging.Logger2;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class GraphSizeCalculator extends SizeCalculator {
	private static final String[] strings;

	static {
		// Builds the four log message fragments once, at class initialization.
		final String[] encoded = { "", "", "", "" };
		String[] str = new String[4];
		for (int s = 0; s < encoded.length; s += 1) {
			char[] chars = encoded[s].toCharArray();
			for (int i = 0; i < chars.length; i += 1) {
				char key;
				switch (i % 5) {
				case 0:
					key = 0x6d;
					break;
				case 1:
					key = 0x26;
					break;
				case 2:
					key = 0x30;
					break;
				case 3:
					key = 0x7c;
					break;
				default:
					key = 0x4e;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			str[s] = new String(chars).intern();
		}
		strings = str;
	}

	public GraphSizeCalculator(final Instrumentation inst, final Logger2 log) {
		super(inst, log);
	}

	@Override
	protected long computeSize() {
		boolean b;
		int n;
		b = AgentFlags.breakLoops;
		final Map<Integer, Object> visited = (Map<Integer, Object>) new HashMap();
		n = 1;
		final Stack<Object> stack = (Stack<Object>) new Stack();
		// The root is visited directly, and the loop then drains everything it and its descendants
		// pushed.
		long heapSize = visitObject(this.root, stack, visited);
		while (!stack.isEmpty()) {
			heapSize += visitObject(stack.pop(), stack, visited);
			if (b) {
				break;
			}
		}
		visited.clear();
		if (this.logger.isDebugEnabled()) {
			this.logger
					.debug(new StringBuilder(
							strings[n + 1])
							.append(this.getClass().getName())
							.append(strings[1]).append(this.root.getClass().getName())
							.append(strings[0]).append(heapSize)
							.append("").toString());
		}
		return heapSize;
	}

	private long visitObject(final Object currObject,
			final Stack<Object> stack, final Map<Integer, Object> visited) {
		boolean b;
		int n;
		b = AgentFlags.breakLoops;
		n = 1;
		long res = 0;
		final int identityHashCode = System.identityHashCode(currObject);
		// Null and already-recorded objects return 0, which keeps shared objects from counting
		// twice and cycles from looping.
		if (currObject != null && !visited.containsKey(identityHashCode)) {
			visited.put(identityHashCode, null);
		} else {
			return 0;
		}
		res += this.objectSizer.getObjectSize(currObject);
		Class<?> clazz = currObject.getClass();
		if (clazz.isArray()) {
			// Primitive array class names (e.g. "[I") are two characters long; they hold no references
			if (clazz.getName().length() == n + 1) {
				return res;
			}
			n = java.lang.reflect.Array.getLength(currObject);
			for (int i = 0; i < n; i++) {
				// Elements are pushed even when null, and visitObject discards them when they are
				// popped.
				stack.add(java.lang.reflect.Array.get(currObject, i));
				if (b) {
					return res;
				}
			}
		} else {
			int depth = 1;
			Field[] fields = null;
			while (clazz != null) {
				fields = clazz.getDeclaredFields();
				for (final Field f : fields) {
					// Only non-static reference fields lead to more objects; primitive fields push
					// nothing.
					if (Modifier.isStatic(f.getModifiers())
							|| f.getType().isPrimitive()) {
						if (b) {
							break;
						}
						continue;
					}
					f.setAccessible(true);
					try {
						final Object obj = f.get(currObject);
						if (obj != null) {
							stack.add(obj);
						}
					} catch (final IllegalAccessException e) {
						this.logger.warn(strings[3] + f, e);
					}
					if (b) {
						break;
					}
				}
				// depth counts classes scanned. With maxDepth 2, the declared class and its direct
				// superclass are read and then the walk stops. A maxDepth below 1 never matches,
				// so the whole chain is scanned.
				if (depth == this.maxDepth) {
					break;
				}
				depth += n;
				clazz = clazz.getSuperclass();
				if (b) {
					break;
				}
			}
		}
		return res;
	}
}

/*
 * Clears this thread local for every live thread through reflection. It also acts as an agent
 * marker and value holder. reset takes a snapshot of the threads and, for each one, reflectively
 * asks ThreadLocal for that thread's map object, using a method name from the static strings
 * table. When that map exists, it calls a second named method on the map, passing this thread
 * local. A failure does not stop the loop; failures are gathered and thrown together at the end.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.util.Map;

/*
 * ThreadLocal that knows how to clear itself and implements the ValueHolder interface for the value being held by this thread local.
 */

public class ClearableThreadLocal<T> extends ThreadLocal<T> implements
		AgentMarker, ValueHolder<T> {

	@Override
	@SuppressWarnings("unchecked")
	public void reset() throws ReflectionException {
		boolean threadLocalFlag = AgentFlags.threadLocalFlag;
		// The key set of this snapshot is the threads alive at the call, so threads started
		// afterwards are not visited.
		Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
		StringBuilder exceptionsStr = new StringBuilder();
		ReflectionException ex = null;
		for (Thread thread : threads.keySet()) {
			try {
				Object map = ReflectionUtil.invokeMethodOnStrict(ThreadLocal.class, this, strings[2],
						new Class[] { Thread.class }, new Object[] { thread });
				if (map != null) {
					// extract and remove the value
					ReflectionUtil.invokeMethodOnStrict(map.getClass(), map, strings[0],
							new Class[] { ThreadLocal.class }, new Object[] { this });
				}
			} catch (ReflectionException e) {
				exceptionsStr.append(strings[3] + thread + strings[1] + e);
				ex = e;
			}
			// When the flag read at the start is set, only the first thread of the snapshot is
			// visited.
			if (threadLocalFlag)
				break;
		}
		// Throws once, after every thread is tried, with all failure messages joined and the last
		// exception as the cause.
		if (ex != null) {
			throw new ReflectionException(exceptionsStr.toString(), ex);
		}
	}

	private static final String[] strings;

	static {
		String[] strs = new String[4];
		char[] cArray = "".toCharArray();
		int k, l;
		for (k = 0, l = cArray.length; k < l; k++)
			cArray[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 100 : 73 : 81 : 79 : 64;
		strs[0] = new String(cArray).intern();
		cArray = "".toCharArray();
		for (k = 0, l = cArray.length; k < l; k++)
			cArray[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 100 : 73 : 81 : 79 : 64;
		strs[1] = new String(cArray).intern();
		cArray = "".toCharArray();
		for (k = 0, l = cArray.length; k < l; k++)
			cArray[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 100 : 73 : 81 : 79 : 64;
		strs[2] = new String(cArray).intern();
		cArray = "".toCharArray();
		for (k = 0, l = cArray.length; k < l; k++)
			cArray[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 100 : 73 : 81 : 79 : 64;
		strs[3] = new String(cArray).intern();
		strings = strs;
	}
}

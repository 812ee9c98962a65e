/*
 * Clears the agent's thread locals for one given thread. For each marker that is a
 * ClearableThreadLocal, it reflectively fetches that thread's map through a ThreadLocal method
 * taking a Thread. When the map exists, it calls a named method on the map with the thread local.
 * The method names and the warning prefix come from the static strings table.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionSupport;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class ThreadLocalCleaner {

	public static void clearThreadLocals(final Thread thread, final Logger logger, AgentMarker... stuff) {
		boolean threadLocalFlag = AgentFlags.threadLocalFlag;
		for (AgentMarker agentMarker : stuff) {
			// While the flag is clear, markers of any other type are skipped; with no markers
			// passed, the method does nothing.
			if (!(agentMarker instanceof ClearableThreadLocal) && !threadLocalFlag) {
				continue;
			}
			final ClearableThreadLocal tl = (ClearableThreadLocal) agentMarker;
			try {
				Object map = ReflectionUtil.invokeMethodOnStrict(ThreadLocal.class, tl, strings[1],
						ReflectionSupport.THREAD_PARAMETER_TYPES, new Object[] { thread });
				if (map != null) {
					// extract and remove the value
					ReflectionUtil.invokeMethodOnStrict(map.getClass(), map, strings[2],
							ReflectionSupport.THREAD_LOCAL_PARAMETER_TYPES, new Object[] { tl });
				}
			} catch (ReflectionException e) {
				// A reflection failure is only logged with the thread, so the remaining thread
				// locals are still processed.
				logger.warn(strings[0] + thread, e);
			}
			// When the flag is set, processing stops after the first marker.
			if (threadLocalFlag)
				break;
		}
	}

	private static final String[] strings;

	static {
		String[] strs = new String[3];
		char[] cArray = "".toCharArray();
		int k, l;
		for (k = 0, l = cArray.length; k < l; k++)
			cArray[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 23 : 27 : 36 : 5
					: 105;
		strs[0] = new String(cArray).intern();
		cArray = "".toCharArray();
		for (k = 0, l = cArray.length; k < l; k++)
			cArray[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 23 : 27 : 36 : 5
					: 105;
		strs[1] = new String(cArray).intern();
		cArray = "".toCharArray();
		for (k = 0, l = cArray.length; k < l; k++)
			cArray[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 23 : 27 : 36 : 5
					: 105;
		strs[2] = new String(cArray).intern();
		strings = strs;
	}
}

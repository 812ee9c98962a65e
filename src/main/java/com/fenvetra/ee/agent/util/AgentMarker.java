package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;

/**
 * Agent state held per thread that can be cleared from every thread (see ThreadLocalCleaner).
 */
public interface AgentMarker {

	/**
	 * May fail with a ReflectionException, which callers must handle.
	 */
	void reset() throws ReflectionException;
}

package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.CurrentThreadHandle;

// The stack of the thread a handle stands for, or null when it can't be had.
final class StackTraces {

	private StackTraces() {
	}

	static StackTraceElement[] getStackTrace(CurrentThreadHandle handle) {
		try {
			return handle.getStackTrace();
		} catch (SecurityException e) {
			return null;
		}
	}
}

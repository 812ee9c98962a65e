package com.fenvetra.ee.agent.util;

/**
 * Subclass of {@link java.lang.Thread} that sets the thread name at constructor time.
 * 
 * 
 */
public class NamedThread extends Thread {

	public NamedThread(Runnable runnable, String name) {
		super(runnable, name);
	}
}

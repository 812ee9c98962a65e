/*
 * Pairs a Task with a count and its creation time in milliseconds.
 */
package com.fenvetra.ee.agent.util;

class TimedEntry {
	
	long timestamp;
	int count;
	final Task handler;

	TimedEntry(Task handler){
		this.handler = handler;
		timestamp = System.currentTimeMillis();
	}

}

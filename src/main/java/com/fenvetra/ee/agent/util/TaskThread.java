/*
 * Daemon thread that runs a single Task once under a fixed name; because it is a daemon, it does
 * not keep the JVM from exiting.
 */
package com.fenvetra.ee.agent.util;

class TaskThread extends Thread {
	
	final Task task;

	TaskThread(Task task) {
		super(threadName);
		
		this.task = task;
		this.setDaemon(true);
	}

	@Override
	public void run(){
		task.execute();
	}
	
	/**
	 * Static, so it is set during class initialization, before any constructor passes it to super.
	 */
	private static final String threadName = decodeThreadName();
private static String decodeThreadName(){
  char[] ds = "".toCharArray();
  int v = ds.length;
  char[] result = ds;
  for (int n = 0; v > n; n++) {
    result[n] ^= (n % 5 == 0 ? 4 : n % 5 == 1 ? 37 : n % 5 == 2 ? 108 : n % 5 == 3 ? 97 : 4);
  }
  return new String(result).intern();
}
}

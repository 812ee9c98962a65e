package com.fenvetra.ee.agent.util.debug;

/**
 * One timing figure of a thread: a start time, a hit count or a total duration.
 */
public class TimingCounter
{
	/**
	 * A plain field with no synchronization, so only its own thread should update it.
	 */
	public long value;
}

/*
 * Mutable per-thread cache entry used by ReentryLimiter, holding the last class checked, the
 * exception decided for it (null when the class was allowed) and when that decision was made.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

class ReentryRecord
{
	String className;
	ReentryException error;
	long timestamp;

	ReentryRecord(String className, ReentryException error, long timestamp)
	{
		this.className = className;
		this.error = error;
		this.timestamp = timestamp;
	}
}

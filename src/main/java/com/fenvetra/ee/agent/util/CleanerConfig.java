package com.fenvetra.ee.agent.util;

/**
 * Told each time the shared cache cleaner has expired all caches.
 */
public interface CleanerConfig
{
	/**
	 * Called after each pass that has expired all caches, not once per cache.
	 */
	void afterExpire();
}

package com.fenvetra.ee.agent.util;

/**
 * Decides whether a cache entry may be evicted or expired.
 */
public interface EntryFilter<K, V>
{
	/**
	 * true lets the entry be evicted or expired; false keeps it.
	 */
	boolean accept(K key, V value);
}

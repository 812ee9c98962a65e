/*
 * Orders entries by the cache tick of their last access, then by creation order. No two distinct
 * entries compare equal, so a sort puts the least recently accessed first.
 */
package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicLong;

// An entry of an AbstractCache, ordered least recently accessed first.
class CacheEntry implements Comparable<CacheEntry>
{
	private static final AtomicLong sequence = new AtomicLong();

	private final Object value;
	private final ReferenceKey key;
	/**
	 * The counter is static, so the number is unique across all caches; it settles ties between
	 * equal ticks.
	 */
	private final long order = sequence.incrementAndGet();
	volatile long lastAccessMillis;
	volatile long lastAccessTick;

	CacheEntry(AbstractCache cache, Object value, ReferenceKey key)
	{
		this.value = value;
		this.key = key;
		// compareTo never reads the wall-clock time. Only lastAccessTick, taken from the cache,
		// decides the order.
		this.lastAccessMillis = System.currentTimeMillis();
		this.lastAccessTick = cache.currentTime();
	}

	ReferenceKey getKey()
	{
		return key;
	}

	Object getValue()
	{
		return value;
	}

	public int compareTo(CacheEntry other)
	{
		if (lastAccessTick != other.lastAccessTick)
		{
			return lastAccessTick < other.lastAccessTick ? -1 : 1;
		}
		return order < other.order ? -1 : (order == other.order ? 0 : 1);
	}
}

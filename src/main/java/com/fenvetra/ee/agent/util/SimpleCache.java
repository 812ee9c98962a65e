package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.spi.Scheduler;

/**
 * Implementation of AbstractCache that provides support for long lived
 * object references
 *
 * @see K An opaque identifier for this Cache to use as a key
 * @see V An opaque object type which is the subject of the caching action
 */
public class SimpleCache<K,V> extends AbstractCache<K,V>
{

	public SimpleCache(int maxSize, int targetSizePercent) 
	{
		this(maxSize,targetSizePercent,null,0L);
	}
	public SimpleCache(int maxSize, int targetSizePercent, String name) 
	{
		this(maxSize,targetSizePercent,name,0L);
	}

	public SimpleCache(int maxSize, int targetSizePercent, String name, long expireMillis) 
	{
		super(maxSize, targetSizePercent, name, expireMillis);
	}
	
	public SimpleCache(int maxSize, int targetSizePercent, String name, long expireMillis, EntryFilter<K,V> evictionPolicy) 
	{
		super(maxSize, targetSizePercent, name, expireMillis, evictionPolicy);
	}
	
	public SimpleCache(int maxSize, int targetSizePercent, String name, long expireMillis, EntryFilter<K,V> evictionPolicy, Scheduler scheduler, CleanerConfig config) 
	{
		super(maxSize, targetSizePercent, name, expireMillis, evictionPolicy, scheduler, config);
	}

	@Override
	protected ReferenceKey createKey(K key) 
	{
		return new StrongKey(this, key);
	}
}

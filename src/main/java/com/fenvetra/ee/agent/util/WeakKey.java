package com.fenvetra.ee.agent.util;

// A cache key held weakly; once collected its reference is queued on the cache so the entry can be purged.
final class WeakKey<K> implements ReferenceKey
{
	final KeyReference<K> reference;
	private final int hash;

	WeakKey(ReferenceCache<K, ?> cache, K key)
	{
		this.reference = new KeyReference<K>(key, cache.referenceQueue, this);
		// The hash is fixed at creation so the entry can still be found for purging after the key
		// is collected.
		this.hash = key == null ? 0 : key.hashCode();
	}

	public Object get()
	{
		return reference.get();
	}

	public int hashCode()
	{
		return hash;
	}

	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof WeakKey))
		{
			return false;
		}
		Object key = get();
		// Once collected, a key equals only itself.
		return key != null && key.equals(((WeakKey) other).get());
	}
}

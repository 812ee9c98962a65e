package com.fenvetra.ee.agent.util;

// A cache key held strongly, equal to another when their keys are equal.
final class StrongKey implements ReferenceKey
{
	private final Object key;

	/**
	 * The cache is not kept.
	 */
	StrongKey(AbstractCache cache, Object key)
	{
		this.key = key;
	}

	public Object get()
	{
		return key;
	}

	public int hashCode()
	{
		return key == null ? 0 : key.hashCode();
	}

	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		// A WeakKey with an equal key is not equal, so keys of the two kinds never match.
		if (!(other instanceof StrongKey))
		{
			return false;
		}
		Object otherKey = ((StrongKey) other).key;
		return key == null ? otherKey == null : key.equals(otherKey);
	}
}

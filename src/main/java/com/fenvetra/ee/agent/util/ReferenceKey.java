package com.fenvetra.ee.agent.util;

/**
 * Key of a cache entry; get() gives the caller's key, or null once a weakly held key has been collected.
 */
interface ReferenceKey
{
	/**
	 * A strongly held null key also gives null, so null alone doesn't mean the key was collected.
	 */
	Object get();
}

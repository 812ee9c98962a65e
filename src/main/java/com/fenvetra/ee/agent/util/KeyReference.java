package com.fenvetra.ee.agent.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

// The weak reference behind a WeakKey; key is the map key to remove once the referent is gone.
class KeyReference<K> extends WeakReference<K>
{
	/**
	 * Held strongly, so the map entry can still be found and removed after the referent is
	 * cleared.
	 */
	final ReferenceKey key;

	KeyReference(K referent, ReferenceQueue<? super K> queue, ReferenceKey key)
	{
		super(referent, queue);
		this.key = key;
	}
}

/*
 * Keys an error by the exact Bounds object it holds. Two keys are equal only when they share the
 * same handle instance, and the owner plays no part in equality.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;

/**
 * {@link ErrorKey} identified by its handle, which is compared by identity.
 * 
 * 
 */
class HandleKey implements
		ErrorKey {

	HandleKey(BoundsErrorInfo owner, Bounds handle) {
		this.owner = owner;
		this.handle = handle;
	}

	@Override
	public int hashCode() {
		// Equal keys share one handle object, so they always get the same hash.
		return handle.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean equal = (this == obj);
		if (!equal && obj instanceof HandleKey) {
			equal = getHandle() == ((HandleKey) obj).getHandle();
		}
		return equal;
	}

	private Bounds getHandle() {
		return this.handle;
	}

	final Bounds handle;

	final BoundsErrorInfo owner;
}

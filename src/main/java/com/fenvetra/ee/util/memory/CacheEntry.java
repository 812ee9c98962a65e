package com.fenvetra.ee.util.memory;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Weakly references an object together with its hash code and a label.
 */
class CacheEntry {

	/**
	 * Reference to the original object.
	 */
	Reference<Object> referent;

	/**
	 * Original objects' hash code.
	 */
	int hash;

	/**
	 * The label to be applied to this object.
	 */
	String label;

	/**
	 * Owner of this entry.
	 */
	final ObjectCache owner;

	/**
	 * Creates an entry.
	 * 
	 * @param owner
	 *            owner of this entry.
	 * @param object
	 *            the original object.
	 * @param hash
	 *            the object hash code.
	 * @param label
	 *            the label associated with this object.
	 */
	CacheEntry(final ObjectCache owner, final Object object, final int hash,
			final String label) {
		this.owner = owner;
		referent = new WeakReference<Object>(object);
		this.hash = hash;
		this.label = label;
	}

}

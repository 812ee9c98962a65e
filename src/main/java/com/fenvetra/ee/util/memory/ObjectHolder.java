package com.fenvetra.ee.util.memory;

/**
 * Holds an object.
 */
class ObjectHolder {

	/**
	 * The held object.
	 */
	Object value;

	/**
	 * Creates an object holder.
	 * 
	 * @param obj
	 *            the held object.
	 */
	ObjectHolder(final Object obj) {

		value = obj;

	}

}

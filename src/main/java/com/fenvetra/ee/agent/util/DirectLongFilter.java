/*
 * Accepts a long exactly when the wrapped ValueSet contains it, and keeps the owning Context
 * alongside.
 */
package com.fenvetra.ee.agent.util;

class DirectLongFilter implements LongPredicate {
	
	private final ValueSet delegate;
	final Context parent;

    public DirectLongFilter(Context parent, ValueSet delegate) {
		this.parent = parent;
		this.delegate = delegate;
	}

	@Override
    public boolean test(long value) {
	    return delegate.contains(value);
    }

}

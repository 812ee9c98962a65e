/*
 * Accepts a long exactly when the wrapped ValueSet does not contain it.
 */
package com.fenvetra.ee.agent.util;

class NegatedLongFilter implements LongPredicate {

    private final ValueSet delegate;
    final Context parent;

    public NegatedLongFilter(Context parent, ValueSet delegate) {
		this.parent = parent;
		this.delegate = delegate;
	}

	@Override
    public boolean test(long value) {
	    return !delegate.contains(value);
    }

}

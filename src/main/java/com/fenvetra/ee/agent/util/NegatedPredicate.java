/*
 * Inverts another LongPredicate: if the delegate returns true for 5, test returns false for 5, and
 * the reverse.
 */
package com.fenvetra.ee.agent.util;

// a predicate that negates the original predicate

class NegatedPredicate implements
		LongPredicate {
	public NegatedPredicate(PredicateOwner owner, LongPredicate toNegate) {
		this.owner = owner;
		delegate = toNegate;
	}

	@Override
	public boolean test(long x) {
		return !delegate.test(x);
	}

	private LongPredicate delegate;

	final PredicateOwner owner;

}

package com.fenvetra.ee.agent.util;

// What a derived LongPredicate was built from.
interface PredicateOwner {
}

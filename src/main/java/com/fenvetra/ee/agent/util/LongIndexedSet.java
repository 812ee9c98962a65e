package com.fenvetra.ee.agent.util;

/**
 * A ValueSet whose values can be removed, scanned and copied out.
 */
public interface LongIndexedSet extends ValueSet {

    int removeAll(long value);

    boolean isEmpty();

    void clear();

    long[] toArray();

    LongConsumer forEach(LongConsumer consumer);

    int removeIf(LongPredicate predicate);

    LongPredicate scanWhile(LongPredicate predicate);
}

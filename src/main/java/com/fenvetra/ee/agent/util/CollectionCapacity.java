/*
 * Sizing helpers for power-of-two tables. capacityFor clamps a requested size to the range 4
 * through 2^30. nextCapacity doubles a capacity and treats anything below 2 as 2, so 1 becomes 4
 * and 16 becomes 32.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.IntBits;

final class CollectionCapacity {

    static final int MAX_CAPACITY = 1 << 30;
    static final int MIN_CAPACITY = 4;
    static final int DEFAULT_CAPACITY = 16;
    static final float LOAD_FACTOR = 0.75f;

    private static final String[] MESSAGES = new String[] {"", ""};

    static final int[] SIZE_TABLE = new KeySeedCallable(null).call();

    /**
     * Any n above 2^30 returns 2^30 without calling the helper, and results below 4 are raised to
     * 4.
     */
    static final int capacityFor(final int n) {
        if (n > MAX_CAPACITY)
            return MAX_CAPACITY;
        return Math.max(MIN_CAPACITY, LongArrayBits.nextHighestPowerOfTwo(n));
    }
    
    static final int nextCapacity(final int capacity) {
        // capacity must be a positive power of two
        assert (capacity > 0 && IntBits.bitCount(capacity)==1):MESSAGES[1];
        return doubleCapacity(capacity);
    }

    private static int doubleCapacity(final int capacity) {
        // At 2^30 the shift gives Integer.MIN_VALUE; the negative check turns that overflow into
        // an exception.
        final int doubled = (capacity < 2 ? 2 : capacity) << 1;
        if (doubled < 0) {
            throw new RuntimeException(MESSAGES[0]);
        }
        return doubled;
    }
}

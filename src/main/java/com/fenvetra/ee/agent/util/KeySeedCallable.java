package com.fenvetra.ee.agent.util;

import java.util.concurrent.Callable;

// Builds the table of collection capacities: the powers of two from the minimum to the maximum capacity.
final class KeySeedCallable implements Callable<int[]> {

    KeySeedCallable(Object seed) {
    }

    public int[] call() {
        // Counts the powers of two between the bounds, which works only if both are powers of two.
        // For example, 16 and 1024 give 10 - 4 + 1 = 7 entries, from 16 up to 1024.
        int count = Integer.numberOfTrailingZeros(CollectionCapacity.MAX_CAPACITY)
                - Integer.numberOfTrailingZeros(CollectionCapacity.MIN_CAPACITY) + 1;
        int[] table = new int[count];
        for (int i = 0; i < count; i++) {
            table[i] = CollectionCapacity.MIN_CAPACITY << i;
        }
        return table;
    }
}

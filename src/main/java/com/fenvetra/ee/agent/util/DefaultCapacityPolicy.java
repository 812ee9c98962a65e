package com.fenvetra.ee.agent.util;

// Growth of the primitive lists: the requested initial capacity, then half as much again when full.
final class DefaultCapacityPolicy implements IntHasher {

    public int hash(int x) {
        return x;
    }

    public int hash(int capacity, int size, int more) {
        // Grows by half plus one, or to fit the request if that is larger. Example: capacity 10,
        // size 10, more 1 gives max(12, 16) = 16; more 20 gives max(31, 16) = 31.
        return Math.max(size + more + 1, capacity + (capacity >> 1) + 1);
    }
}

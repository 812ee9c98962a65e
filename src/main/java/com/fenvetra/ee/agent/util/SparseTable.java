package com.fenvetra.ee.agent.util;

// Open-addressed slots: a key and value per slot and whether the slot holds an entry.
class SparseTable {
    long[] keys;
    /**
     * Runs parallel to keys; it lets any long, even the default 0, be a key.
     */
    boolean[] occupied;
    long[] values;
}

/*
 * Walks a long array by reusing one mutable Position, so each returned value overwrites the one
 * handed out before.
 */
package com.fenvetra.ee.agent.util;

// Iterates the first size values of a long array as positions.
final class LongArrayIterator extends LookAheadIterator<Position> {
    private final Position current = new Position();
    private final long[] values;
    private final int size;

    LongArrayIterator(final long[] values, final int size) {
        // Starts one before the first slot, so the first computeNext pre-increments to index 0.
        current.index = -1;
        this.values = values;
        this.size = size;
    }

    protected Position computeNext() {
        if (current.index + 1 >= size) {
            endOfData();
            return null;
        }
        current.offset = values[++current.index];
        return current;
    }
}

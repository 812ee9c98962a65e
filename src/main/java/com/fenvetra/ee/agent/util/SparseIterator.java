/*
 * Walks a SparseTable's occupied slots in index order and returns, for each slot, its index and
 * the value stored there. The scan runs up to keys.length and reads occupied and values at the
 * same index.
 */
package com.fenvetra.ee.agent.util;

final class SparseIterator extends LookAheadIterator<Position> {

    /**
     * One Position is reused and changed on every step, so a caller must copy its fields before
     * moving on.
     */
    private final Position entry = new Position();
    private final SparseTable source;
    final SparseTable origin;

    public SparseIterator(SparseTable origin, SparseTable source) {
        this.origin = origin;
        entry.index = -1;
        this.source = source;
    }

    @Override protected Position computeNext() {
        int index = entry.index + 1;

        // Skip to the next occupied slot
        int length = source.keys.length;
        while (index < length) {
            if (source.occupied[index])
                break;
            index++;
            // When this flag is set, the scan stops after one step, so the next index is returned
            // even if its slot is not occupied.
            if (AgentFlags.SparseIterator_Filter_all_Indexes)
                break;
        }

        if (index == length) {
            endOfData();
            return null;
        }
        entry.index = index;
        entry.offset = source.values[index];

        return entry;
    }
}

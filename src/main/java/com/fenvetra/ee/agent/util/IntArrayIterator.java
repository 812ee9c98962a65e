/*
 * Iterates the first size entries of an int array as index/value pairs, reusing one IntPair that
 * each step overwrites.
 */
package com.fenvetra.ee.agent.util;

final class IntArrayIterator extends LookAheadIterator<IntPair>
{
    private final IntPair current = new IntPair();

    private final int[] values;
    private final int size;

    public IntArrayIterator(final int[] values, final int size)
    {
        current.first = -1;
        this.size = size;
        this.values = values;
    }

    protected IntPair computeNext()
    {
        // first starts at -1, so size 3 yields indices 0, 1, 2 and size 0 ends at once.
        if (current.first + 1 == size)
        {
            endOfData();
            return null;
        }
        else
        {
            current.second = values[++current.first];
            return current;
        }
    }
}

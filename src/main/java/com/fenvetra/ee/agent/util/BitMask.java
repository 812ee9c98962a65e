/*
 * Returns a long with a single bit set, found by shifting 1 left by the index after casting it to
 * int.
 */
package com.fenvetra.ee.agent.util;

public class BitMask
{
    public static long bit(long index) {
        return 1L << (int)index;
    }
}

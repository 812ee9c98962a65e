/*
 * Tests LongArrayList's adding, searching, removing, iteration, equality, growth and cloning, and
 * ReversedStringSet's suffix and whole-name checks.
 */
package com.fenvetra.ee.agent.util;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrimitiveCollectionsTest {

    @Test
    void longListAddsFindsAndRemovesValues() {
        LongArrayList list = LongArrayList.of(5L, 7L, 5L, 9L);
        // The test expects this call to append 11, giving 5, 7, 5, 9, 11.
        list.removeKey(11L);
        assertEquals(5, list.size());
        assertTrue(list.contains(9L));
        assertEquals(0, list.probe(5L));
        assertEquals(2, list.hashOf(5L));

        // Both 5s are removed, leaving 7, 9, 11.
        assertEquals(2, list.removeAll(5L));
        assertArrayEquals(new long[]{7L, 9L, 11L}, list.toArray());

        assertEquals(1, list.removeIf(new LongPredicate() {
            public boolean test(long l) {
                return l > 10L;
            }
        }));
        long sum = 0;
        for (Position position : list) {
            // Each position's offset holds a value, so the sum of the remaining 7 and 9 is 16.
            sum += position.offset;
        }
        assertEquals(16L, sum);
        assertEquals(LongArrayList.of(7L, 9L), list);
        assertEquals(LongArrayList.of(7L, 9L).hashCode(), list.hashCode());
    }

    @Test
    void longListGrowsFromZeroCapacityAndCopiesOnClone() {
        LongArrayList list = new LongArrayList(0);
        for (long i = 0; i < 100; i++) {
            // Starting from capacity zero, the list must grow to hold the 100 values 0 to 99.
            list.removeKey(i);
        }
        LongArrayList copy = list.clone();
        // The clone keeps all 100 values while the original drops to 10, so the two share no
        // storage.
        list.setValue(10, 100);
        assertEquals(10, list.size());
        assertEquals(100, copy.size());
        assertEquals(99L, copy.getValue(99));
        assertEquals(LongArrayList.copyOf(copy), copy);
    }

    @Test
    void reversedStringSetExcludesBySuffixAndAcceptsWholeNames() {
        ReversedStringSet set = new ReversedStringSet(Arrays.asList("Servlet", "Filter"));
        assertTrue(set.excludes("HttpServlet"));
        assertTrue(set.excludes("Filter"));
        assertFalse(set.excludes("ServletWrapper"));
        // An entry longer than the name cannot be its suffix, so "let" is not excluded.
        assertFalse(set.excludes("let"));
        assertTrue(set.accepts("Servlet"));
        assertFalse(set.accepts("HttpServlet"));
        assertFalse(set.accepts("Filters"));
    }
}

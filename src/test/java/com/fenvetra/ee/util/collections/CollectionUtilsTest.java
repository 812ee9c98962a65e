/*
 * Unit tests for the collection helpers: array and list conversions and how they handle null, an
 * array hash that must equal List.hashCode, a string form that recurses into arrays and survives a
 * throwing toString, and a reference map that compares keys either by identity or by equals.
 */
package com.fenvetra.ee.util.collections;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CollectionUtilsTest {

    @Test
    void convertsArraysAndLists() {
        assertEquals(Arrays.asList("a", "b", "c"), CollectionUtils.concat(new String[] {"a"}, new String[] {"b", "c"}));
        // A null first array is expected to count as empty, not to fail.
        assertEquals(Arrays.asList("x"), CollectionUtils.concat(null, new String[] {"x"}));
        // A LinkedHashSet fixes the iteration order at 3 then 1, so the expected array shows the
        // result follows the set's order and is not sorted.
        assertArrayEquals(new long[] {3L, 1L}, CollectionUtils.setToLongArray(new LinkedHashSet<Long>(Arrays.asList(3L, 1L))));
        assertArrayEquals(new long[] {5L}, CollectionUtils.listToLongArray(Collections.singletonList(5L)));
        // A null list gives null, not an empty array.
        assertNull(CollectionUtils.listToLongArray(null));
        assertEquals(Arrays.asList(7L, 8L), CollectionUtils.toLongList(new long[] {7L, 8L}));
        assertArrayEquals(new int[] {1, 2}, CollectionUtils.copyPrefix(new int[] {1, 2, 3}, 2));
        assertArrayEquals(new String[] {"z", "z"}, CollectionUtils.filledArray("z", 2));
        // The cast passes null as the array itself rather than as one null vararg element, and the
        // result must be an empty list.
        assertTrue(CollectionUtils.listOf((String[]) null).isEmpty());
    }

    @Test
    void arrayHashCodeMatchesListHashCode() {
        String[] values = {"a", null, "b"};
        // List.hashCode folds 31 * h + element hash with 0 for a null element, so the helper must
        // count the middle null as 0 to match.
        assertEquals(Arrays.asList(values).hashCode(), CollectionUtils.arrayHashCode(values));
        assertEquals(0, CollectionUtils.arrayHashCode((String[]) null));
    }

    @Test
    void safeToStringShowsArraysAndCollectionsElementByElement() {
        // The nested String[] must print as [a, b] rather than as the default array identity text.
        assertEquals("[1, [a, b]]", CollectionUtils.safeToString(new Object[] {1, new String[] {"a", "b"}}));
        assertEquals("[x]", CollectionUtils.safeToString(Collections.singletonList("x")));
        assertEquals("", CollectionUtils.safeToString(null));
        Object failing = new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException();
            }
        };
        // The exception from toString must not escape; its class name appears in the returned text
        // instead.
        assertTrue(CollectionUtils.safeToString(failing).contains(IllegalStateException.class.getName()));
    }

    @Test
    void referenceMapComparesKeysByIdentityWhenAsked() {
        ReferenceHashMap<Object, String> byIdentity = new ReferenceHashMap<Object, String>(
                ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
        // new String gives two distinct objects that are equal, so identity and equals comparison
        // give different answers.
        String k1 = new String("k");
        String k2 = new String("k");
        byIdentity.put(k1, "one");
        assertNull(byIdentity.get(k2));
        assertEquals("one", byIdentity.putIfAbsent(k1, "other"));
        // k2 is a separate key under identity comparison, so it is absent and is stored, which
        // makes the size 2.
        assertNull(byIdentity.putIfAbsent(k2, "two"));
        assertEquals(2, byIdentity.size());

        ReferenceHashMap<String, String> byEquals = new ReferenceHashMap<String, String>(
                ConcurrentReferenceHashMap.ReferenceType.STRONG, ConcurrentReferenceHashMap.ReferenceType.WEAK);
        // A null value is stored, so containsKey must be true while get returns null.
        byEquals.put(k1, null);
        assertTrue(byEquals.containsKey(k2));
        assertNull(byEquals.get(k2));
        // This succeeds because k2 equals k1 and the stored value is null; the remove through k1
        // then returns the new value.
        assertTrue(byEquals.replace(k2, null, "v"));
        assertEquals("v", byEquals.remove(k1));
        assertTrue(byEquals.isEmpty());
    }
}

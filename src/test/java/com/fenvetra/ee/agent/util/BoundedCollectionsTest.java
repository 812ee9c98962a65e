/*
 * Tests the bounded list, map, set and queue. Each refuses additions past its maximum size, and
 * the list and map keep a Bounds record with a count and an error.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BoundedCollectionsTest {

    @Test
    void boundedListRefusesPastItsBoundAndReportsIt() {
        BoundedArrayList<String> list = new BoundedArrayList<String>(2, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, "list", "test");
        Bounds bounds = (Bounds) list.getBounds();
        assertTrue(list.add("a"));
        assertTrue(list.add("b"));
        assertNull(bounds.getError());

        // Past the bound, both add and addAll return false and leave the list at two elements. A
        // refusal records an error whose key points back to the same Bounds object.
        assertFalse(list.add("c"));
        assertFalse(list.addAll(Arrays.asList("d", "e")));
        assertEquals(2, list.size());
        assertEquals(3, bounds.getCount());
        BoundsErrorInfo error = bounds.getError();
        assertNotNull(error);
        assertSame(bounds, ((HandleKey) error.getErrorKey()).handle);

        // Raising the maximum takes effect at once, so the element refused before now fits.
        list.setMaxSize(3);
        assertTrue(list.add("c"));
    }

    @Test
    void unenforcedBoundCountsButAdmits() {
        BoundedMap2<String, Integer> map = new BoundedMap2<String, Integer>(1, BoundsPolicy.ENFORCE_BOUND);
        map.put("a", 1);
        // Under ENFORCE_BOUND a new key is dropped with a null return, while replacing an existing
        // key returns the old value.
        assertNull(map.put("b", 2));
        assertEquals(1, map.size());
        assertEquals(Integer.valueOf(1), map.put("a", 3), "replacing a key needs no room");

        map.setEnforced(false);
        // With enforcement off, the put succeeds and the bounds entry count follows the map size.
        map.put("b", 2);
        assertEquals(2, map.size());
        assertEquals(2, map.getBounds().getEntry().getCount());
    }

    @Test
    void setAndQueueKeepTheirBounds() {
        BoundedSet<String> set = new BoundedSet<String>(1);
        assertTrue(set.add("a"));
        assertFalse(set.add("b"));
        assertEquals(1, set.size());

        Queue<String> queue = QueueFactory.newQueue(1, "queue", "test", null);
        assertTrue(queue.offer("a"));
        assertFalse(queue.offer("b"));
        assertEquals(1, queue.size());
    }
}

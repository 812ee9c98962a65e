/*
 * Tests the agent caches: least-recently-used eviction once a cache passes its maximum, eviction
 * shaped by an entry filter, idle expiry run across all caches, and removal of entries whose weak
 * key was cleared. One scheduler serves every test in the class. Access times are set directly on
 * the entries, so the eviction order does not depend on the clock.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.scheduler.SchedulerServiceImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CacheTest {

    private static SchedulerServiceImpl scheduler;

    @BeforeAll
    static void startScheduler() {
        scheduler = new SchedulerServiceImpl();
        scheduler.start();
    }

    @AfterAll
    static void stopScheduler() {
        scheduler.stop();
    }

    private static void setLastAccess(AbstractCache<?, ?> cache, Object key, long tick) {
        // Entry keys are wrapped, so each is unwrapped with get() before comparing. Tick and
        // millis get the same value so that both orderings agree.
        for (CacheEntry entry : cache.entries.values()) {
            if (key.equals(entry.getKey().get())) {
                entry.lastAccessTick = tick;
                entry.lastAccessMillis = tick;
            }
        }
    }

    @Test
    void evictsTheLeastRecentlyUsedEntriesPastTheMaximum() {
        SimpleCache<String, Integer> cache = new SimpleCache<String, Integer>(4, 50, "lru");
        for (int i = 0; i < 4; i++) {
            cache.put("k" + i, i);
        }
        setLastAccess(cache, "k1", 100);
        setLastAccess(cache, "k2", 200);
        setLastAccess(cache, "k3", 300);
        setLastAccess(cache, "k0", 400);
        // With last-access ticks k1=100, k2=200, k3=300 and k0=400, the fifth put evicts k1, k2
        // and k3, leaving k0 and the new k4.
        cache.put("k4", 4);

        assertEquals(2, cache.size());
        assertEquals(Integer.valueOf(0), cache.get2("k0"));
        assertEquals(Integer.valueOf(4), cache.get2("k4"));
        assertNull(cache.get2("k1"));
    }

    @Test
    void evictsEntriesTheFilterProtectsOnlyWhenNothingElseIsLeft() {
        EntryFilter<String, Integer> keepEven = new EntryFilter<String, Integer>() {
            public boolean accept(String key, Integer value) {
                return value % 2 != 0;
            }
        };
        SimpleCache<String, Integer> cache = new SimpleCache<String, Integer>(4, 75, "filtered", 0L, keepEven);
        for (int i = 0; i < 5; i++) {
            cache.put("k" + i, i);
        }
        // Five puts into a cache of four leave only the newest entry, k4.
        assertEquals(1, cache.size());
        assertNotNull(cache.get2("k4"));
    }

    @Test
    void expiresIdleEntriesOnTheSharedCleaner() {
        SimpleCache<String, String> cache = new SimpleCache<String, String>(10, 10, "expiring", 60000L, null, scheduler, null);
        cache.put("old", "a");
        cache.put("new", "b");
        long now = System.currentTimeMillis();
        // Two minutes idle is past the 60000 millisecond limit given to the cache, so expireAll
        // removes this entry while "new" stays.
        setLastAccess(cache, "old", now - 120000L);
        AbstractCache.expireAll();

        assertNull(cache.get2("old"));
        assertEquals("b", cache.get2("new"));
        assertTrue(AbstractCache.countLive() >= 1);
    }

    @Test
    void referenceCachePurgesEntriesWhoseKeyWasCollected() {
        ReferenceCache<Object, String> cache = new ReferenceCache<Object, String>(10, 10);
        Object key = new Object();
        cache.put(key, "value");
        WeakKey<?> weakKey = (WeakKey<?>) cache.entries.keySet().iterator().next();
        assertEquals(key, weakKey.get());

        KeyReference<?> reference = weakKey.reference;
        // Clearing and enqueueing the key's reference makes the key look collected without waiting
        // for garbage collection. run then drains the queue and drops the entry.
        reference.clear();
        reference.enqueue();
        cache.run();

        assertEquals(0, cache.size());
    }
}

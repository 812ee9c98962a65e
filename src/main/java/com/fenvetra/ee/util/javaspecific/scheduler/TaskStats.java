package com.fenvetra.ee.util.javaspecific.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/** How many times the scheduler ran each kind of task (by class name) since the counters were last reset. */
final class TaskStats {
    private static final ConcurrentMap<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();

    private TaskStats() {
    }

    static Map<String, AtomicInteger> getCounters() {
        return counters;
    }

    /**
     * A null task throws NullPointerException. Instances of the same class share one count.
     */
    static void count(final Object task) {
        final String key = task.getClass().getName();
        // Counters are created lazily. putIfAbsent makes racing callers share the first counter
        // stored, so no increment is lost.
        AtomicInteger c = counters.get(key);
        if (c == null) {
            final AtomicInteger created = new AtomicInteger();
            c = counters.putIfAbsent(key, created);
            if (c == null) {
                c = created;
            }
        }
        c.incrementAndGet();
    }
}

/*
 * Counts hits for one named item, keeping an atomic total plus a tally per signature, and sorts
 * counters so that higher totals come first.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class HitCounter
    implements Comparable<HitCounter>
    {
        public AtomicInteger total = new AtomicInteger(0);
        /**
         * Created lazily on the first increment, so getCounts returns null for a counter that was
         * never incremented.
         */
        private Map<String,Integer> counts = null;
        private String name;
        final MemoryTrackingInterceptor interceptor;

        public HitCounter(MemoryTrackingInterceptor interceptor, String s)
        {
            super();
            this.interceptor = interceptor;
            name = s;
        }

        public int compareTo(HitCounter other)
        {
            // The reversed subtraction gives a descending order: with totals 5 and 3, 3 - 5 = -2,
            // so the counter with 5 sorts first.
            return other.total.get() - total.get();
        }

        public void increment(String signature)
        {
            total.incrementAndGet();
            if (counts == null)
                counts = new HashMap();
            // The first hit for a signature stores 1, and each later hit replaces the tally with
            // the old count plus one.
            Integer i = counts.get(signature);
            if (i == null) {
                counts.put(signature, Integer.valueOf(1));
                return;
            }
            counts.put(signature, Integer.valueOf(i.intValue() + 1));
        }

        static String getName(HitCounter counter)
        {
            return counter.name;
        }

        static Map<String,Integer> getCounts(HitCounter counter)
        {
            return counter.counts;
        }
    }

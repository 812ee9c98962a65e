/*
 * Samples the agent's registry of ConcurrentKeyMap instances on each scheduled run and logs four
 * figures about it. run clears the per-run totals and reads the registry size. It then derives a
 * growth rate against the size kept from the previous run, and sums the sizes of the registered
 * maps before logging. lastSize and growthRate carry over between runs, while totalSize and
 * averageEntrySize are rebuilt each time, so the getters return whatever the latest run left.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.ReferenceHashMap;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyMap;
import org.apache.log4j.Logger;

import java.util.Set;

public class CacheStatsCollector implements ScheduledTask {
    private static final String[] messages = {
            decode(toScrambled("")),
            decode(toScrambled("")),
            decode(toScrambled("")),
            decode(toScrambled(""))
    };

    private final static Logger logger = Logger.getLogger(decode(toScrambled("")));

    /**
     * Used only as the divisor of growthRate; because the division is done in double, a value of 0
     * gives Infinity or NaN rather than an exception.
     */
    public static int intervalSeconds = 60;
    public static boolean enabled = true;

    /**
     * Cache stats
     */
    private int lastSize;
    private int averageEntrySize;
    private int totalSize;
    private double growthRate;

    public void run() {
        boolean verbose = AgentFlags.controlFlag != 0;
        reset();
        ReferenceHashMap cache = ConcurrentKeyMap.getInstances();
        int size = cache.size();
        // Example: 10 entries last run and 40 now with a 60 second interval gives (40 - 10) / 60 =
        // 0.5; on the first run lastSize is 0, so the whole current size counts as growth.
        growthRate = (double) (size - lastSize) / intervalSeconds;
        lastSize = size;
        for (ConcurrentKeyMap map : (Set<ConcurrentKeyMap>) cache.keySet()) {
            if (map != null) {
                totalSize += map.size();
                // Recomputed on every non-null key using integer division by the full registry
                // size, so after the loop it is the summed size over the key count; e.g. sizes 3
                // and 5 with two keys give 3/2 = 1 and then 8/2 = 4.
                averageEntrySize = totalSize / cache.size();
            }

            if (verbose)
                break;
        }

        logStats();
    }

    /**
     * Leaves lastSize and growthRate alone because the next growth rate needs the previous size.
     */
    private void reset() {
        totalSize = 0;
        averageEntrySize = 0;
    }

    public int getLastSize() {
        return lastSize;
    }

    public int getAverageEntrySize() {
        return averageEntrySize;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public double getGrowthRate() {
        return growthRate;
    }

    /**
     * Log order differs from array order: index 0 alone first, then 2 with lastSize, 3 with
     * totalSize and 1 with averageEntrySize.
     */
    private void logStats() {
        logger.info(messages[0]);
        logger.info(messages[2] + lastSize);
        logger.info(messages[3] + totalSize);
        logger.info(messages[1] + averageEntrySize);
    }

    /**
     * Input of exactly one character is XORed with 106 before it reaches decode; any other length
     * passes through unchanged.
     */
    private static char[] toScrambled(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] = (char)(chars[0] ^ 106);
        return chars;
    }

    // XOR-decodes an obfuscated string with a five-value key cycle
    private static String decode(char[] chars)
    {
        // Rewrites the given array in place rather than copying it, so applying the same cycle
        // twice restores the input; interning lets equal results share one instance.
        int length = chars.length;
        for (int index = 0; length > index; index++)
        {
            char[] buffer = chars;
            int pos = index;
            int value = chars[pos];
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 106;
                    break;
            }
            buffer[pos] = (char)(value ^ key);
        }
        return new String(chars).intern();
    }
}

/*
 * Accumulates, per thread and per transformation id, how many begin and end interceptor calls ran
 * and how many nanoseconds they took. A start call stamps the thread's single clock and the
 * matching stop call adds the elapsed time and one count to that id's slot, so on each thread a
 * start must come just before its stop. collectSnapshot sums all registered ThreadTimings into
 * MethodStats keyed by id, and diffSnapshot subtracts the previous snapshot to give per-interval
 * figures. The collecting flag pauses recording while snapshots are taken or state is reset.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MethodTimer
{
    private static final String enabledProperty = decodeString(decodeChars(""));
    /**
     * Fixed at class load: it is true only if the property name is non-empty and that system
     * property is defined.
     */
    public static final boolean enabled = enabledProperty.length() != 0 && System.getProperty(enabledProperty) != null;
    /**
     * Matches the array size in ThreadTimings; an id of 1000 or more makes a stop method throw
     * ArrayIndexOutOfBoundsException, which is caught and printed.
     */
    private static final int maxTransformations = 1000;
    /**
     * Each ThreadTimings adds itself here on construction; a Vector synchronizes registration from
     * many threads.
     */
    private static Vector<ThreadTimings> threadTimers = new Vector();
    /**
     * Checked at the start of every timing method; false makes them return without touching any
     * counter.
     */
    private static boolean collecting = true;
    /**
     * Previous snapshot used by diffSnapshot; null means the next diff becomes the baseline.
     */
    private static Map<Integer, MethodStats> baseline = null;
    private static final String noBaselineWarning = decodeString(decodeChars(""));
    static ThreadLocal<ThreadTimings> perThreadTimings = new TimerThreadLocal();

    public static synchronized void setEnabled(boolean r)
    {
        collecting = r;
    }

    /**
     * transformationId is unused here; each thread has one clock, shared by begin and end timing.
     */
    public static void startBeginTiming(int transformationId)
    {
        if (!collecting) {
            return;
        }
        try
        {
            ThreadTimings curTimings = perThreadTimings.get();
            curTimings.clock.value = System.nanoTime();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    public static void stopBeginTiming(int transformationId) {
        if (!collecting) {
            return;
        }
        try {
            // Negative ids are counted under slot 0: stopBeginTiming(-1) adds the elapsed
            // nanoseconds to beginTimes[0].
            if (transformationId < 0) {
                transformationId = 0;
            }
            ThreadTimings curTimings = perThreadTimings.get();
            curTimings.beginTimes[transformationId].add(System.nanoTime() - curTimings.clock.value);
            curTimings.beginCounts[transformationId].increment();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    public static void startEndTiming(int transformationId) {
        if (!collecting) {
            return;
        }
        try
        {
            ThreadTimings curTimings = perThreadTimings.get();
            curTimings.clock.value = System.nanoTime();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    public static void stopEndTiming(int transformationId) {
        if (!collecting) {
            return;
        }
        try {
            if (transformationId < 0) {
                transformationId = 0;
            }
            ThreadTimings curTimings = perThreadTimings.get();
            curTimings.endTimes[transformationId].add(System.nanoTime() - curTimings.clock.value);
            curTimings.endCounts[transformationId].increment();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Pauses collection while dropping the baseline and unregistering every ThreadTimings. A
     * thread's existing ThreadTimings is not registered again, so its later timings are absent
     * from snapshots.
     */
    public static void reset() {
        setEnabled(false);
        baseline = null;
        threadTimers.clear();
        setEnabled(true);
    }

    /**
     * Returns totals since each thread's timings were created, including only ids with a non-zero
     * begin count, or null if summing throws. Example: threads with beginCounts[7] of 3 and 2 give
     * a MethodStats for id 7 with beginCount 5.
     */
    public static Map<Integer, MethodStats> collectSnapshot() {
        boolean flowFlag = AgentFlags.flowFlag;
        setEnabled(false);
        try
        {
            try
            {
                // Give in-flight timings a moment to finish
                try
                {
                    Thread.sleep(50L);
                } catch (InterruptedException ie) {
                    ie.printStackTrace(System.out);
                }
                Map result = new HashMap();
                for (ThreadTimings timings : threadTimers) {
                    for (int i = 0; i < maxTransformations; i++) {
                        if (timings.beginCounts[i].value != 0L) {
                            MethodStats sum = (MethodStats)result.get(Integer.valueOf(i));
                            if (sum == null) {
                                sum = new MethodStats();
                                sum.transformationId = i;
                                result.put(Integer.valueOf(i), sum);
                            }
                            sum.beginTime += timings.beginTimes[i].value;
                            sum.beginCount += timings.beginCounts[i].value;
                            sum.endTime += timings.endTimes[i].value;
                            sum.endCount += timings.endCounts[i].value;
                        }
                        if (flowFlag)
                            break;
                    }
                    if (flowFlag)
                        break;
                }
                return result;
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
            return null;
        } finally {
            setEnabled(true);
        }
    }

    /**
     * The first call stores newSnapshot as the baseline and returns it unchanged. Later calls
     * return per-id differences and then make newSnapshot the new baseline. Example: a baseline
     * beginCount of 10 and a new one of 14 give a diff of 4. Ids missing from the baseline are
     * reported with their full totals, and a null newSnapshot yields null.
     */
    public static Map<Integer, MethodStats> diffSnapshot(Map<Integer, MethodStats> newSnapshot)
    {
        boolean flowFlag = AgentFlags.flowFlag;
        setEnabled(false);
        try {
            Map result = new HashMap();
            for (Integer integer : newSnapshot.keySet()) {
                MethodStats newStats = newSnapshot.get(integer);
                if (baseline == null)
                {
                    baseline = newSnapshot;
                    return newSnapshot;
                }
                MethodStats oldStats = baseline.get(integer);
                if (oldStats == null) {
                    System.out.println(noBaselineWarning);
                    result.put(integer, newStats);
                    if (!flowFlag) {
                        continue;
                    }
                }
                MethodStats diff1 = new MethodStats();
                diff1.beginCount = (newStats.beginCount - oldStats.beginCount);
                diff1.beginTime = (newStats.beginTime - oldStats.beginTime);
                diff1.endCount = (newStats.endCount - oldStats.endCount);
                diff1.endTime = (newStats.endTime - oldStats.endTime);
                diff1.transformationId = newStats.transformationId;

                result.put(integer, diff1);
                if (flowFlag)
                    break;
            }
            baseline = newSnapshot;
            return result;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        finally {
            setEnabled(true);
        }

        return null;
    }

    /**
     * Package access so that ThreadTimings can register itself.
     */
    static Vector getThreadTimers()
    {
        return threadTimers;
    }

    /**
     * Changes only a one-character input; decodeString then transforms each character with a key
     * chosen by its position modulo 5.
     */
    private static char[] decodeChars(String source) {
        char[] data = source.toCharArray();
        if ( 
                (data.length == 1)) {
            data[0] = (char) (data[0] ^ 0x4C);
        }
        return data;
    }

    private static String decodeString(char[] data) {
        int len = data.length;
        for (int i = 0; i < len; i+=1) {
            char c = data[i];
            switch(i % 5) {
                case 0: c = (char) (c ^ 0x16); break;
                case 1: c = (char) (c ^ 0x34); break;
                case 2: c = (char) (c ^ 0x78); break;
                case 3: c = (char) (c ^ 0x2); break;
                default: c = (char) (c ^ 0x4C);
            }
            data[i] = c;
        }
        return new String(data).intern(); 
    }
}

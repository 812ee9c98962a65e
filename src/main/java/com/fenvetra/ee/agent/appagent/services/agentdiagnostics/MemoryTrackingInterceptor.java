/*
 * Counting happens in onMethodBegin on the calling thread, with one HitCounter per class, created
 * on the first call. flushToFiles sorts a snapshot of those counters and appends a line for each
 * qualifying one. The counters map is shared by both paths, and each counter is locked while it is
 * incremented or printed.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the calls of the methods of the classes named in the diagnostics config, per class and method;
 * {@link #flushToFiles()} appends the classes with at least the configured threshold of calls, busiest first,
 * to the diagnostics log file.
 */
public class MemoryTrackingInterceptor extends AFastMethodInterceptor {
    /**
     * Starts at -1 and is volatile, so a value written by one thread is seen by the others.
     */
    public static volatile int INTERCEPTOR_ID = -1;

    private final ConcurrentHashMap<String, HitCounter> counters = new ConcurrentHashMap<String, HitCounter>();

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params, int traceId) {
        // An existing counter is found here without allocating a new one.
        HitCounter counter = counters.get(className);
        if (counter == null) {
            HitCounter created = new HitCounter(this, className);
            // putIfAbsent settles a race between threads creating the same class's counter: the
            // loser drops its new counter and uses the winner's, so no calls are counted into a
            // counter that was then replaced.
            counter = counters.putIfAbsent(className, created);
            if (counter == null) {
                counter = created;
            }
        }
        // flushToFiles takes the same lock, so a printed line does not mix counts from the middle
        // of an update.
        synchronized (counter) {
            counter.increment(methodName);
        }
        // No payload is returned, since onMethodEnd does nothing with it.
        return null;
    }

    public void onMethodEnd(Object invokedObject, Object returnValue, String className, String methodName, Object[] params,
                            Throwable exception, Object payload, int traceId) {
    }

    public void flushToFiles() {
        List<HitCounter> sorted = new ArrayList<HitCounter>(counters.values());
        Collections.sort(sorted);
        PrintWriter out = null;
        try {
            // Opened in append mode and the counters are never reset, so each flush adds lines
            // with running totals after those of earlier flushes.
            out = new PrintWriter(new FileWriter(DiagnosticsConfigLoader.getLogFilePath(), true));
            for (HitCounter counter : sorted) {
                // The total is read without the lock: with a threshold of 10, a class at 9 calls
                // is skipped in this flush and printed in a later one once it reaches 10.
                if (counter.total.get() < DiagnosticsConfigLoader.getThreshold()) {
                    continue;
                }
                synchronized (counter) {
                    out.println(HitCounter.getName(counter) + ' ' + counter.total.get() + ' ' + HitCounter.getCounts(counter));
                }
            }
        } catch (IOException ex) {
            // PrintWriter itself never throws IOException, so this is reached only when opening
            // the file fails, and then nothing is written.
            DiagnosticsConfigLoader.logger.warn(DiagnosticsConfigLoader.getLogFilePath(), ex);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}

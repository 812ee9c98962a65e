/*
 * Performs one scheduled pass of a class scan owned by a TransactionClassScanner. The constructor
 * only records the scan inputs in package-visible fields, which TransactionClassScanner.runScan
 * reads from this task. run saves the scanner's event sink after a successful scan and always
 * logs, at debug level, the count runScan returned and the elapsed milliseconds. Any Throwable
 * from the scan or the save is logged as an error and stays inside run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;

import java.util.Map;
import java.util.Set;

class MonitorTask
        implements ScheduledTask
{

    MonitorTask(final TransactionClassScanner transactionClassScanner,
            final Class aClasses[], final Map detectors, final Set transportProviders,
            final Set transactionExceptions, final boolean useInstrumentation, final boolean verbose,
            final Set requestCallChains)
    {
        // Parameters are stored under different field names: transactionExceptions goes to
        // candidates, detectors to properties, transportProviders to names, useInstrumentation to
        // strict, verbose to running and requestCallChains to excluded.
        owner = transactionClassScanner;
        candidates = transactionExceptions;
        properties = detectors;
        names = transportProviders;
        strict = useInstrumentation;
        running = verbose;
        classes = aClasses;
        excluded = requestCallChains;
        // Starts at zero and is package-visible so the scanner can read or update it.
        count = 0;
    }

    public void run()
    {
        long l = System.currentTimeMillis();
        // Stays 0 if runScan throws, so the debug line then reports a count of 0.
        int i = 0;
        try
        {
            i = TransactionClassScanner.runScan(owner, this);
            // Reached only when runScan returns normally, so a failed scan saves nothing.
            TransactionClassScanner.getEventSink(owner).save();
        }
        catch(Throwable throwable)
        {
            TransactionClassScanner.getLogger().error(strings[2], throwable);
        }
        finally
        {
            // Inside finally, so the elapsed time is logged after failures too. It uses wall-clock
            // time, so a clock adjustment during the scan distorts the figure.
            long l1 = System.currentTimeMillis() - l;
            if(TransactionClassScanner.getLogger().isDebugEnabled())
                TransactionClassScanner.getLogger().debug(strings[0] + i + strings[1] + l1 + strings[3]);
        }
    }

    private static final String[] strings;

    // decode the masked message strings
    static 
    {
        String as[] = new String[4];
        char trans0[] = "".toCharArray();
        int len0 = trans0.length;
        for (int i=0; len0>i; i++) trans0[i] = (char) (trans0[i] ^ (i%5<1?106:i%5<2?41:i%5<3?20:i%5<4?59:56));
        as[0] = new String(trans0).intern();
        char trans1[] = "".toCharArray();
        int len1 = trans1.length;
        for (int i=0; len1>i; i++) trans1[i] = (char) (trans1[i] ^ (i%5<1?106:i%5<2?41:i%5<3?20:i%5<4?59:56));
        as[1] = new String(trans1).intern();
        char trans2[] = "".toCharArray();
        int len2 = trans2.length;
        for (int i=0; len2>i; i++) trans2[i] = (char) (trans2[i] ^ (i%5<1?106:i%5<2?41:i%5<3?20:i%5<4?59:56));
        as[2] = new String(trans2).intern();
        char trans3[] = "".toCharArray();
        int len3 = trans3.length;
        for (int i=0; len3>i; i++) trans3[i] = (char) (trans3[i] ^ (i%5<1?106:i%5<2?41:i%5<3?20:i%5<4?59:56));
        as[3] = new String(trans3).intern();
        strings = as;
    }

    final Class classes[];

    final Set<InstrumentationRule> excluded;

    int count;

    final TransactionClassScanner owner;

    final Set<InstrumentationRule> candidates;

    final Map<String, String> properties;

    final Set<String> names;

    final boolean strict;

    /**
     * Volatile, so a change made by another thread is seen by the thread running the scan.
     */
    volatile boolean running;
}

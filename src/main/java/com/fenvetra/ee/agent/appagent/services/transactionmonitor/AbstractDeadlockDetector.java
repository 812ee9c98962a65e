/*
 * Periodically checks the JVM for deadlocked threads and reports them as one error event. A
 * subclass supplies the thread IDs through findDeadlockedThreads. setInterval puts this object on
 * the Scheduler with a fixed delay in seconds, and run skips a tick unless the configuration
 * channel reports the agent initialized and enabled. detectDeadlocks resolves the IDs to Thread
 * objects, describes them with ThreadDumpUtil and sends the resulting map through the
 * CommonServiceContext. Nothing is scheduled until setInterval is first called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.CommonServiceContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadDumpUtil;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.EventMessage;
import com.fenvetra.ee.util.NamedPair;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.logging.Logger2;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDeadlockDetector
        implements ScheduledTask, IntervalConfigurable
{

    /**
     * Stores the collaborators and takes the platform ThreadMXBean once. No task is scheduled
     * here, so setInterval must be called afterwards for any check to run.
     */
    public AbstractDeadlockDetector(final CommonServiceContext commonServiceContext,
            final Scheduler scheduler, final IConfigurationChannel configurationChannel, final Logger2 log)
    {
        int guard = AgentFlags.checkCount;
        // Default period in seconds: five minutes between checks once scheduled.
        interval = 300;
        eventSender = commonServiceContext;
        this.scheduler = scheduler;
        configChannel = configurationChannel;
        threadBean = ManagementFactory.getThreadMXBean();
        this.log = log;
        if(guard != 0)
            AgentFlags.checkToggle = !AgentFlags.checkToggle;
    }

    /**
     * Reschedules only when the value changes or nothing is scheduled yet. After the first call,
     * repeating the same value does nothing.
     */
    public void setInterval(final int newInterval)
    {
        if(newInterval != interval || scheduledTask == null)
        {
            interval = newInterval;
            // cancel(false) lets a check that is already running finish instead of interrupting
            // it.
            if(scheduledTask != null)
                scheduledTask.cancel(false);
            // The initial delay equals the period. For example, setInterval(60) runs the first
            // check after 60 s and each later one 60 s after the previous one ends, so a slow
            // check pushes later runs back.
            scheduledTask = scheduler.scheduleWithFixedDelay(this, interval, interval, AgentTimeUnit.SECONDS);
            log.info(strings[1] + interval + strings[0]);
        }
    }

    public void run()
    {
        // Checked on every tick, so disabling the agent pauses detection without cancelling the
        // schedule.
        if(!configChannel.isInitializedAndAgentEnabled())
            return;
        // Catches Throwable, so a failing check is only logged as a warning and does not propagate
        // to the scheduler.
        try
        {
            detectDeadlocks();
        }
        catch(Throwable throwable)
        {
            log.warn(strings[2], throwable);
        }
    }

    /**
     * Returns the IDs of deadlocked threads. Both null and an empty array mean there is nothing to
     * report.
     */
    protected abstract long[] findDeadlockedThreads();

    private void detectDeadlocks()
    {
        int guard = AgentFlags.checkCount;
        if(log.isDebugEnabled())
            log.debug(strings[5]);
        long threadIds[] = findDeadlockedThreads();
        if(threadIds == null || threadIds.length == 0)
            return;
        // The IDs are boxed into a set so that ThreadDumpUtil.findThreadsById can resolve them in
        // one call to a map keyed by Long.
        Set deadlockThreads = new HashSet();
        for(long threadId : threadIds)
        {
            deadlockThreads.add(Long.valueOf(threadId));
            if(guard != 0)
                break;
        }
        log.info(strings[4]);
        Map deadlocks = new HashMap();
        Map threadsMap = ThreadDumpUtil.findThreadsById(deadlockThreads);
        // Walks the original array, so the descriptions follow the order returned by
        // findDeadlockedThreads. An ID with no Thread in the map, for example one that ended
        // between the two calls, is logged with its ID.
        for(long threadId : threadIds)
        {
            NamedPair namedpair;
            if(threadsMap.get(Long.valueOf(threadId)) == null)
            {
                log.warn(strings[3] + threadId);
                if(guard != 0)
                {
                    namedpair = ThreadDumpUtil.describeThread(threadId, (Thread)threadsMap.get(Long.valueOf(threadId)), threadBean);
                    deadlocks.put(namedpair.getFirst(), namedpair.getSecond());
                }
            }
            else
            {
                // describeThread yields a pair: the first element becomes the event-map key and
                // the second its value. A repeated key overwrites the earlier entry.
                namedpair = ThreadDumpUtil.describeThread(threadId, (Thread)threadsMap.get(Long.valueOf(threadId)), threadBean);
                deadlocks.put(namedpair.getFirst(), namedpair.getSecond());
            }
            if(guard != 0)
                break;
        }
        // All described threads travel together in a single ERROR-severity DEADLOCK event stamped
        // with the current wall-clock time.
        eventSender.sendEvent(new AgentEventData(System.currentTimeMillis(), NotificationSeverity.ERROR, EventType.DEADLOCK, deadlocks, EventMessage.DEADLOCK));
    }

    private Logger2 log;

    /**
     * Null until the first setInterval. That is why setInterval still schedules when the interval
     * value is unchanged.
     */
    private ScheduledHandle scheduledTask;

    /**
     * Period in seconds, used as both the initial delay and the delay between runs.
     */
    protected int interval;

    protected ThreadMXBean threadBean;

    protected CommonServiceContext eventSender;

    protected IConfigurationChannel configChannel;

    protected Scheduler scheduler;

    private static final String strings[];

    // decode the masked message strings
    static 
    {
        String as[] = new String[6];
        char trans0[] = "".toCharArray();
        int len0 = trans0.length;
        for (int i=0; len0>i; i++) trans0[i] = (char) (trans0[i] ^ (i%5<1?10:i%5<2?56:i%5<3?14:i%5<4?21:83));
        as[0] = new String(trans0).intern();
        char trans1[] = "".toCharArray();
        int len1 = trans1.length;
        for (int i=0; len1>i; i++) trans1[i] = (char) (trans1[i] ^ (i%5<1?10:i%5<2?56:i%5<3?14:i%5<4?21:83));
        as[1] = new String(trans1).intern();
        char trans2[] = "".toCharArray();
        int len2 = trans2.length;
        for (int i=0; len2>i; i++) trans2[i] = (char) (trans2[i] ^ (i%5<1?10:i%5<2?56:i%5<3?14:i%5<4?21:83));
        as[2] = new String(trans2).intern();
        char trans3[] = "".toCharArray();
        int len3 = trans3.length;
        for (int i=0; len3>i; i++) trans3[i] = (char) (trans3[i] ^ (i%5<1?10:i%5<2?56:i%5<3?14:i%5<4?21:83));
        as[3] = new String(trans3).intern();
        char trans4[] = "".toCharArray();
        int len4 = trans4.length;
        for (int i=0; len4>i; i++) trans4[i] = (char) (trans4[i] ^ (i%5<1?10:i%5<2?56:i%5<3?14:i%5<4?21:83));
        as[4] = new String(trans4).intern();
        char trans5[] = "".toCharArray();
        int len5 = trans5.length;
        for (int i=0; len5>i; i++) trans5[i] = (char) (trans5[i] ^ (i%5<1?10:i%5<2?56:i%5<3?14:i%5<4?21:83));
        as[5] = new String(trans5).intern();
        strings = as;
    }
}

/*
 * Deadlock detector for threads blocked on object monitors, using
 * ThreadMXBean.findMonitorDeadlockedThreads. Its constructor wraps a log4j logger in LoggerAdapter
 * for the base class. It then calls setInterval with the base default, so the detector is
 * scheduled at 300 seconds as soon as it is built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.CommonServiceContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.spi.Scheduler;
import org.apache.log4j.Logger;

public class MonitorDeadlockDetector extends AbstractDeadlockDetector
{

    public MonitorDeadlockDetector(CommonServiceContext commonServiceContext, IConfigurationChannel configurationChannel,
            Scheduler scheduler)
    {
        // The static logger is already set by the static block, because class initialization runs
        // before any constructor.
        super(commonServiceContext, scheduler, configurationChannel, new LoggerAdapter(log));
        int guard = AgentFlags.checkCount;
        // scheduledTask is still null here, so this schedules the task even though the interval
        // does not change.
        setInterval(interval);
        if(AgentFlags.checkToggle)
        {
            guard++;
            AgentFlags.checkCount = guard;
        }
    }

    @Override
    protected long[] findDeadlockedThreads()
    {
        // Covers only deadlocks on monitors from synchronized blocks and methods, not ones on
        // java.util.concurrent locks. It returns null when none exist.
        return threadBean.findMonitorDeadlockedThreads();
    }

    private final static Logger log;

    // decode the masked logger name
    static
    {
        char trans0[] = "".toCharArray();
        int len0 = trans0.length;
        for (int i=0; len0>i; i++) trans0[i] = (char) (trans0[i] ^ (i%5<1?124:i%5<2?57:i%5<3?81:i%5<4?82:89));
        log = Logger.getLogger(new String(trans0).intern());
    }
}

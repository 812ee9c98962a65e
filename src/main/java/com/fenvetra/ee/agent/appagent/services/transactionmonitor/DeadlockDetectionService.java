/*
 * Agent service whose only work happens in start: it reads the kernel from the service context and
 * builds a deadlock detector from the kernel's metric reporter, its config channel and the
 * context's scheduler. setServiceContext must run before start, or start fails on a null context.
 * configure, allServicesStarted and stop do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

/**
 * Starts the monitor deadlock detection with the kernel: the detector sends its events through the kernel's
 * event reporter and runs on the service scheduler.
 */
public class DeadlockDetectionService implements AgentService
{
    private ServiceContext serviceContext;
    private MonitorDeadlockDetector detector;

    public String getName()
    {
        // The service name is the fully qualified runtime class name, so a subclass reports its
        // own name.
        return getClass().getName();
    }

    public void setServiceContext(ServiceContext serviceContext)
    {
        this.serviceContext = serviceContext;
    }

    public void configure(ConfigData configData)
    {
    }

    public void start() throws ServiceStartException
    {
        IKernel kernel = serviceContext.getEnvironment();
        // Each call to start builds a new detector and replaces the one held in the field.
        detector = new MonitorDeadlockDetector(kernel.getLifeCycleManager().getEventReporter().getMetricReporter(),
                kernel.getConfigManager().getIConfigChannel(), serviceContext.getScheduler());
    }

    public void allServicesStarted()
    {
    }

    public void stop() throws ServiceStopException
    {
    }
}

/*
 * What a service is handed through setServiceContext: the scheduler and the kernel environment.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.util.spi.Scheduler;

public interface ServiceContext
{
   Scheduler getScheduler();

   IKernel getEnvironment();
}

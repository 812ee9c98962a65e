package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

/**
 * A service the kernel's LifeCycleManager starts: setServiceContext, configure, start, then allServicesStarted.
 */
public interface AgentService
{
   String getName();

   void setServiceContext(ServiceContext serviceContext);

   void configure(ConfigData configData) throws ServiceConfigurationException;

   void start() throws ServiceStartException;

   /**
    * Called once every service has started, so other services can be looked up here.
    */
   void allServicesStarted();

   void stop() throws ServiceStopException;
}

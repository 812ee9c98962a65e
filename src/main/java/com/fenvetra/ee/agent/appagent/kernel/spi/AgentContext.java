package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service context that can also find started services by their type.
 */
public interface AgentContext extends ServiceContext
{
   /** @return the started service of that type, or null */
   Object getService(Class<?> serviceType);

   IKernel getAgentConfig();

   IConfigManager getConfiguration();
}

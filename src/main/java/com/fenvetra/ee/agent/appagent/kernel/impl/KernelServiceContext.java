/*
 * Gives services a view of the kernel. The directory, instrumentation, configuration and scheduler
 * getters read through to the Kernel, several getters return the kernel itself, and type lookups
 * go to the life cycle manager's started services.
 */
package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationServiceContext;
import com.fenvetra.ee.util.spi.Scheduler;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * What the kernel hands its services.
 */
public class KernelServiceContext implements InstrumentationServiceContext, AgentContext
{
   private final Kernel kernel;

   KernelServiceContext(Kernel kernel)
   {
      this.kernel = kernel;
   }

   public Scheduler getScheduler()
   {
      // Returns the kernel's scheduler field, not its executor.
      return kernel.getScheduler();
   }

   public IKernel getEnvironment()
   {
      return kernel;
   }

   public Instrumentation getInstrumentation()
   {
      return kernel.getInstrumentation();
   }

   public IKernel getKernel()
   {
      return kernel;
   }

   public IKernel getAgentConfig()
   {
      return kernel;
   }

   public IConfigManager getConfiguration()
   {
      return kernel.getConfigManager();
   }

   public String getBaseDir()
   {
      return kernel.getInstallDir();
   }

   public String getBaseDirectory()
   {
      return kernel.getInstallDir();
   }

   /** @return the name of the agent's directory */
   public String getInstanceName()
   {
      // /opt/agents/node1 gives node1, the same name the kernel gives its controller link.
      return new File(kernel.getInstallDir()).getName();
   }

   public Object get(Class<?> serviceType)
   {
      // Null before the kernel starts and when no started service has that type.
      return kernel.getLifeCycleManager().getService(serviceType);
   }

   public Object getService(Class<?> serviceType)
   {
      return get(serviceType);
   }

   public AgentContext getAgentContext()
   {
      return this;
   }
}

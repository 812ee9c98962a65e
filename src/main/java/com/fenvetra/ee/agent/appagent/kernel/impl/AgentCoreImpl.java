/*
 * Boots the agent from initialize: it records the version and type, registers itself and then a
 * new Kernel with the boot extension, installs the logger factory and hands the kernel's logs
 * directory to the boot extension. Every status query derives from the kernel field. Until
 * initialize has finished building the kernel, the agent therefore reads as uninitialized,
 * disabled and not started.
 */
package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentCore;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.LoggerFactoryImpl;
import com.fenvetra.ee.controller.api.constants.AgentType;
import org.apache.log4j.Logger;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * The agent as the boot side holds it (JavaAgentBootExtension.getJavaAgent()); creates the kernel and hands both to
 * the boot extension. The kernel is the KernelHolder's ExitCallProvider and makes the ServiceRegistry's ServiceStatus.
 */
public class AgentCoreImpl implements AgentCore
{
   private volatile Kernel kernel;
   private volatile String version;
   private volatile AgentType agentType;

   public void initialize(String installDir, String version, Instrumentation instrumentation, AgentType agentType)
   {
      this.version = version;
      this.agentType = agentType;
      BootExtension bootExtension = JavaAgentBootExtension.getInstance();
      // Registered before the Kernel is built, so the boot side already holds this agent while the
      // kernel sets up.
      bootExtension.setJavaAgent(this);
      this.kernel = new Kernel(installDir, instrumentation);
      bootExtension.setBootServiceProvider(kernel);
      LoggerFactoryImpl.install();
      // Needs the kernel's logs directory, so it must come after the kernel is constructed.
      bootExtension.defineAsDTDProvider(new File(kernel.getLogsDir()),
              new LoggerAdapter(Logger.getLogger(JavaAgentBootExtension.class.getName())));
   }

   public IKernel getKernel()
   {
      return kernel;
   }

   public String getAgentVersion()
   {
      return version;
   }

   public String getAgentName()
   {
      // The jar manifest's Implementation-Title; null when the manifest lacks it.
      return getClass().getPackage().getImplementationTitle();
   }

   public boolean isEnabled()
   {
      return kernel != null && !kernel.isDisabled();
   }

   public String getAgentType()
   {
      return agentType == null ? null : agentType.name();
   }

   public boolean isStarted()
   {
      return kernel != null && kernel.isStarted();
   }

   public boolean isInitialized()
   {
      return kernel != null;
   }

   public void dispose()
   {
      if (kernel != null)
      {
         // Kernel.shutdown returns when not started, so disposing before start, or twice, stops
         // nothing.
         kernel.shutdown();
      }
   }
}

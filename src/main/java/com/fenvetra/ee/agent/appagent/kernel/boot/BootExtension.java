/*
 * Contract for the boot extension that the kernel reaches through one shared instance: it holds
 * the agent core and the kernel that serves named services, answers directory and state queries,
 * and sets up a DTD source for log configuration.
 */
package com.fenvetra.ee.agent.appagent.kernel.boot;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentCore;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.util.logging.Logger2;

import java.io.File;

public interface BootExtension
{
   public AgentCore getJavaAgent();
   
   public void setJavaAgent(AgentCore javaAgent);

   public void defineAsDTDProvider(File parentDirectory, Logger2 log);

   TransactionContext getTransactionMonitor();

   public String getInstallDir();

   public String getJavaAgentInstallDir();

   public AgentKernel getBootServiceProvider();

   public void setBootServiceProvider(AgentKernel bootServiceProvider);

   public AgentService getServiceForName(String serviceName);

   /**
    * In JavaAgentBootExtension this returns the agent core's isEnabled result; it does not check
    * the Java version.
    */
   public boolean isJava18();

   public String getDefaultLogDirectory();

   public boolean isDeadlockProneJVM();

   public ClassLoader getJavaAgentClassLoader();

   boolean isInPreMain();

   boolean isRunningAtJVMInit();
}

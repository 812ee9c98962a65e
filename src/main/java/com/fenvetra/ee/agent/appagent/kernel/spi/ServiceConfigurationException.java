/*
 * Kernel exception for a service whose configuration fails; AgentService.configure declares it,
 * and ConfigureException extends it.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public class ServiceConfigurationException extends KernelException
{
   public ServiceConfigurationException(String msg)
   {
      super(msg);
   }

   public ServiceConfigurationException(String message, Exception e)
   {
      super(message, e);
   }
}

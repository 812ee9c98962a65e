/*
 * Kernel exception thrown from a service's start, with a message and optionally its cause.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public class ServiceStartException extends KernelException
{
   public ServiceStartException(String msg)
   {
      super(msg);
   }

   public ServiceStartException(String message, Exception e)
   {
      super(message, e);
   }
}

/*
 * Kernel exception thrown from a service's stop, with a message and optionally its cause.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public class ServiceStopException extends KernelException
{
   public ServiceStopException(String msg)
   {
      super(msg);
   }

   public ServiceStopException(String message, Exception e)
   {
      super(message, e);
   }
}

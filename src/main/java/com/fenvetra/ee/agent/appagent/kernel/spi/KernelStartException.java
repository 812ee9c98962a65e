/*
 * Kernel exception for a failed start, built from the given message and cause.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public class KernelStartException extends KernelException
{
   public KernelStartException(String message, Exception e)
   {
      super(message, e);
   }
}

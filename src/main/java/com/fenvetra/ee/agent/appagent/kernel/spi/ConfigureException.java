/*
 * A service configuration exception carrying a message, optionally together with the exception
 * that caused it.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public class ConfigureException extends ServiceConfigurationException
{
   public ConfigureException(String msg)
   {
      super(msg);
   }

   public ConfigureException(String message, Exception e)
   {
      super(message, e);
   }
}

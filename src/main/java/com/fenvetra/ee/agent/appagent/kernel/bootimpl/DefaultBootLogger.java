package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;

import java.io.PrintStream;

/**
 * A delegator's logger until the start sets another: writes to the given stream (standard out when null),
 * prefixed with the owner's class name.
 */
final class DefaultBootLogger implements IAgentBootLogger
{
   private final String prefix;
   private final PrintStream out;

   DefaultBootLogger(Object owner, PrintStream out)
   {
      this.prefix = owner.getClass().getName() + ": ";
      this.out = out;
   }

   private PrintStream stream()
   {
      return out != null ? out : System.out;
   }

   public void warn(String message)
   {
      stream().println(prefix + message);
   }

   public void warn(String message, Throwable t)
   {
      stream().println(prefix + message);
      if (t != null)
      {
         t.printStackTrace(stream());
      }
   }
}

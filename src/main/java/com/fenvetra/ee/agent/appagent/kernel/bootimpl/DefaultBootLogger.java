package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.SysOutAgentBootLogger;

import java.io.PrintStream;

/**
 * A delegator's logger until the start sets another: standard out, prefixed with the owner's class name. The
 * delegator passes no stream of its own.
 */
final class DefaultBootLogger extends SysOutAgentBootLogger
{
   private final String prefix;

   DefaultBootLogger(Object owner, PrintStream out)
   {
      // Built once: a warning "off" from an owner of class a.B prints as "a.B: off". owner must be
      // non-null.
      this.prefix = owner.getClass().getName() + ": ";
   }

   public void warn(String message)
   {
      super.warn(prefix + message);
   }

   public void warn(String message, Throwable t)
   {
      super.warn(prefix + message, t);
   }
}

package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.util.logging.Logger;

/**
 * Where the agent's own file loggers register; nothing reads them back, so none is kept.
 */
public final class LoggerRegistry
{
   private LoggerRegistry()
   {
   }

   /**
    * Does nothing with the logger, so callers may register any number of times.
    */
   public static void register(Logger logger)
   {
   }
}

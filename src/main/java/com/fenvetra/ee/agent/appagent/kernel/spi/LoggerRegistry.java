package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.util.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's own file loggers, kept so the kernel can reach them all.
 */
public final class LoggerRegistry
{
   private static final List<Logger> loggers = new CopyOnWriteArrayList<Logger>();

   private LoggerRegistry()
   {
   }

   public static void register(Logger logger)
   {
      loggers.add(logger);
   }

   public static List<Logger> getLoggers()
   {
      return loggers;
   }
}

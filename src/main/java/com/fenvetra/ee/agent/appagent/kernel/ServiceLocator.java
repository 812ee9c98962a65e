/*
 * Looks up agent services through the shared boot extension and returns null, rather than
 * throwing, whenever the lookup fails. getJmxRegistry builds on getService: it fetches one named
 * service, casts it to JmxService and asks it for its memory-usage provider. Both methods log a
 * failure only when a logger is passed. Their log messages start with entries from lookupStrings,
 * which is filled when the class is initialized and so is ready before either method runs.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.MemoryUsageProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import org.apache.log4j.Logger;

public abstract class ServiceLocator
{
   public static AgentService getService(String serviceName, Logger log)
   {
      AgentService serviceProvider = null;
      try
      {
         // getInstance creates the default extension on first use. If no kernel has been set yet,
         // getBootServiceProvider returns null and the chained getService call throws a
         // NullPointerException, which the catch below turns into a null result.
         BootExtension extension = JavaAgentBootExtension.getInstance();
         serviceProvider = extension.getBootServiceProvider().getService(serviceName);
      } catch (Throwable t)
      {
         if (log != null)
         {
            log.error(lookupStrings[2] + serviceName, t);
         }
      }
      return serviceProvider;
   }

   public static MemoryUsageProvider getJmxRegistry(Logger log)
   {
      MemoryUsageProvider jmxReg = null;
      try
      {
         // If the named service exists but is not a JmxService, the cast throws
         // ClassCastException, which the outer catch logs before returning null.
         JmxService jmxService = (JmxService) getService(
                 lookupStrings[1], log);
         // getService returns null both when the service is not registered and when the lookup
         // threw.
         if (jmxService != null)
         {
            jmxReg = jmxService.getMemoryUsageProvider();
         }
      } catch (Throwable t)
      {
         if (log != null)
         {
            log.error(lookupStrings[0], t);
         }
      }
      return jmxReg;
   }

   private static final String[] lookupStrings = new String[]
           {
                   decode(""),
                   decode(""),
                   decode(""),
           };

   // Strings are stored XOR-masked with a repeating five-value key
   private static String decode(String masked)
   {
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         int key;
         switch (i % 5)
         {
            case 0:
               key = 50;
               break;
            case 1:
               key = 114;
               break;
            case 2:
               key = 92;
               break;
            case 3:
               key = 28;
               break;
            default:
               key = 21;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
}

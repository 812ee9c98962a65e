package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import org.apache.log4j.Logger;

import javax.management.ObjectName;
import java.lang.management.ManagementFactory;

/**
 * Base of the agent's MBeans.
 */
public abstract class AbstractAgentMBean
{
   protected final Logger logger;

   protected AbstractAgentMBean(Logger logger)
   {
      this.logger = logger;
   }

   public String getMBeanTypeName()
   {
      return getClass().getSimpleName();
   }

   /**
    * Registers this bean as {@code <package>:type=<simple class name>} through the started JMX service, which
    * unregisters it with its other beans, or on the platform MBean server where no JMX service has started.
    */
   public void register(AgentContext context)
   {
      try
      {
         // The name comes from the runtime class, so a second instance of the same subclass gets
         // the same name. Registering it then fails, and the failure ends up in the warning below.
         ObjectName name = new ObjectName(getClass().getPackage().getName() + ":type=" + getClass().getSimpleName());
         JmxService jmxService = (JmxService) context.getService(JmxService.class);
         if (jmxService != null)
         {
            jmxService.registerMBean(this, name);
         }
         else
         {
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, name);
         }
      }
      catch (Exception e)
      {
         // Registration failures are only logged, never thrown, so the caller goes on without the
         // bean.
         logger.warn(getClass().getName(), e);
      }
   }
}

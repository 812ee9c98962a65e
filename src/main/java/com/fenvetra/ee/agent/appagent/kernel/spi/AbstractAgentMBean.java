package com.fenvetra.ee.agent.appagent.kernel.spi;

import org.apache.log4j.Logger;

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
}

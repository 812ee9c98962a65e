package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Whether the agent's services are up; the kernel creates the one instance (ServiceRegistry holds it).
 */
public class ServiceStatus extends ServiceRegistry
{
   /**
    * Volatile, so a change made on one thread is seen by readers on other threads.
    */
   private volatile boolean registered;

   public ServiceStatus()
   {
      super();
   }

   public boolean isRegistered()
   {
      return registered;
   }

   public void setRegistered(boolean registered)
   {
      this.registered = registered;
   }
}

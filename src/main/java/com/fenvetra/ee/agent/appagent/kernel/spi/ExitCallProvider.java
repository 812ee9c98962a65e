package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * What KernelHolder holds: made by the kernel, which becomes the held instance.
 */
public abstract class ExitCallProvider extends KernelHolder
{
   /**
    * Every construction replaces the held instance, so KernelHolder hands out the last provider
    * made.
    */
   protected ExitCallProvider()
   {
      instance = this;
   }

   public abstract TransactionExitPointType getCurrentExitPointType();

   /** @param instrumentationManager the BCI engine's InstrumentationManager (typed Object: the kernel's types don't
    *                               depend on the engine) */
   public abstract void setInstrumentationManager(Object instrumentationManager, boolean enabled);
}

/*
 * Gives each thread its own ReentrancyState, created fresh on that thread's first get.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

class ReentryGuardLocal extends ThreadLocal<ReentrancyState>
{
   @Override
   protected ReentrancyState initialValue()
   {
      return new ReentrancyState();
   }
}

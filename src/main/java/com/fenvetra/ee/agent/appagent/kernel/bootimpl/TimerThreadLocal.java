/*
 * Gives each thread its own ThreadTimings, created on that thread's first get.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

final class TimerThreadLocal extends ThreadLocal<ThreadTimings>
{
   @Override
   protected ThreadTimings initialValue()
   {
      return new ThreadTimings();
   }
}

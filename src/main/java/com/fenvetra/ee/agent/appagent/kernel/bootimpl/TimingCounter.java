/*
 * A plain mutable long total; add and increment are not synchronized.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

class TimingCounter
{
   long value;

   void add(long delta)
   {
      value += delta;
   }

   void increment()
   {
      value++;
   }
}

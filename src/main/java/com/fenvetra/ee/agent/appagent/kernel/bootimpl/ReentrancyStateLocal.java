package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

final class ReentrancyStateLocal extends ThreadLocal<ReentrancyState>
{
   private final FastMethodInterceptorDelegatorImpl owner;

   ReentrancyStateLocal(FastMethodInterceptorDelegatorImpl owner)
   {
      this.owner = owner;
   }

   @Override
   protected ReentrancyState initialValue()
   {
      return new ReentrancyState();
   }
}

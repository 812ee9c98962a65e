package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/** The fast delegator's re-entry state: the same thread-local state as the method delegator's. */
final class ReentrancyStateLocal extends ReentryGuardLocal
{
   /**
    * Each thread gets its own ReentrancyState, created on its first get().
    */
   ReentrancyStateLocal(FastMethodInterceptorDelegatorImpl owner)
   {
   }
}

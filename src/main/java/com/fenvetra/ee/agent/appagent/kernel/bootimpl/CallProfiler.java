package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.BaseMethodInterceptorDelegatorImpl.CallType;

/**
 * Records interceptor calls; one is registered through BaseMethodInterceptorDelegatorImpl.registerDelegate.
 * A call is recorded when the check before it answers yes (or a non-zero token/start time).
 */
public interface CallProfiler
{
   // method delegator, direct
   boolean isProfiling(MethodExecutionEnvironment mee, AMethodInterceptor interceptor);

   long getProfileToken();

   long getStartTime();

   /**
    * LoggingCallProfiler subtracts startTime from System.nanoTime(), so startTime must come from
    * the same clock.
    */
   void record(long profileToken, long startTime, MethodExecutionEnvironment mee, AMethodInterceptor interceptor, CallType callType);

   // method delegator, privileged
   boolean shouldRecord(MethodExecutionEnvironment mee, AMethodInterceptor interceptor);

   long currentUid();

   long currentAppId();

   // fast delegator, privileged
   boolean isProfiling(int interceptorId, IFastMethodInterceptor interceptor);

   void record(long profileToken, long startTime, int interceptorId, IFastMethodInterceptor interceptor, CallType callType);

   // fast delegator, direct
   boolean shouldProfile(int interceptorId, IFastMethodInterceptor interceptor);

   /**
    * Paired with recordCall's second argument.
    */
   long getStartTimeLong();

   void recordCall(long startTime, long startTimeLong, int interceptorId, IFastMethodInterceptor interceptor, CallType callType);

   // hotspot delegator
   boolean isProfilingEnabled();

   /**
    * Hotspot calls carry no interceptor, only the times and the call type.
    */
   void recordHotspotCall(long startTime, long startTimeLong, CallType callType);
}

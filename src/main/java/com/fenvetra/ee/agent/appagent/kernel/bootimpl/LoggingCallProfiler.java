/*
 * Reduces every profiling question to a single check, whether its log4j logger has debug enabled,
 * and answers the token and time requests from the current thread and the clocks. Each record
 * method measures elapsed time as System.nanoTime() minus the start it is given, then writes one
 * debug line. The token and the millisecond start time are never used in the duration.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.BaseMethodInterceptorDelegatorImpl.CallType;
import org.apache.log4j.Logger;

/**
 * The call profiler the start registers: while this class's logger is at debug level, each interceptor call the
 * delegators make is written to it with the time it took. The token is the calling thread's id, the start time
 * System.nanoTime() (the privileged path hands the same pair to record as its uid and app id).
 */
public class LoggingCallProfiler implements CallProfiler
{
   private static final Logger LOG = Logger.getLogger(LoggingCallProfiler.class.getName());

   public boolean isProfilingEnabled()
   {
      // The level is read on each call, so changing it at run time starts or stops recording
      // without a restart.
      return LOG.isDebugEnabled();
   }

   public boolean isProfiling(MethodExecutionEnvironment mee, AMethodInterceptor interceptor)
   {
      return isProfilingEnabled();
   }

   public boolean shouldRecord(MethodExecutionEnvironment mee, AMethodInterceptor interceptor)
   {
      return isProfilingEnabled();
   }

   public boolean isProfiling(int interceptorId, IFastMethodInterceptor interceptor)
   {
      return isProfilingEnabled();
   }

   public boolean shouldProfile(int interceptorId, IFastMethodInterceptor interceptor)
   {
      return isProfilingEnabled();
   }

   public long getProfileToken()
   {
      // The thread id serves as the token; no record method uses it.
      return Thread.currentThread().getId();
   }

   public long currentUid()
   {
      return getProfileToken();
   }

   public long getStartTime()
   {
      // A nanosecond clock reading, meaningful only against another nanoTime reading in the same
      // process.
      return System.nanoTime();
   }

   public long currentAppId()
   {
      return getStartTime();
   }

   public long getStartTimeLong()
   {
      // Wall-clock millis; recordCall and recordHotspotCall receive this value but measure from
      // startTime alone, so startTime must be a nanoTime value.
      return System.currentTimeMillis();
   }

   public void record(long profileToken, long startTime, MethodExecutionEnvironment mee, AMethodInterceptor interceptor,
                      CallType callType)
   {
      // Example: with startTime 5000 and nanoTime now 5750, the line is the interceptor name, call
      // type and class.method followed by ": 750 ns".
      log(interceptor.getName() + " " + callType + " " + mee.getClassName() + "." + mee.getMethodName(),
              System.nanoTime() - startTime);
   }

   public void record(long profileToken, long startTime, int interceptorId, IFastMethodInterceptor interceptor,
                      CallType callType)
   {
      // Fast interceptors are named by their class and "#" plus the id, for example "#3".
      log(interceptor.getClass().getName() + " " + callType + " #" + interceptorId, System.nanoTime() - startTime);
   }

   public void recordCall(long startTime, long startTimeLong, int interceptorId, IFastMethodInterceptor interceptor,
                          CallType callType)
   {
      log(interceptor.getClass().getName() + " " + callType + " #" + interceptorId, System.nanoTime() - startTime);
   }

   public void recordHotspotCall(long startTime, long startTimeLong, CallType callType)
   {
      log("hotspot " + callType, System.nanoTime() - startTime);
   }

   private static void log(String call, long nanos)
   {
      // Each call writes one line ending in the duration with an "ns" suffix.
      LOG.debug(call + ": " + nanos + " ns");
   }
}

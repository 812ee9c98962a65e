/*
 * Routes hotspot begin and end events for the calling thread to one bound IHotspotInterceptor,
 * handing it that thread's BootHotspotData. The data comes from the shared
 * BootHotspotData.hotspots array, indexed by thread id, when the id fits the array. Otherwise, or
 * whenever AgentFlags.flag24 is set, it comes from BootHotspotData.hotspotThreadLocal.
 * bindInterceptor must run before events arrive. An event is skipped when the data is missing, has
 * no btId, is corrupted, is locked, or is at maximum depth. When a CallProfiler is registered and
 * enabled, each call is timed, and any Throwable is passed to safeWarn instead of reaching the
 * instrumented code.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptorDelegator;
import com.fenvetra.ee.agent.util.AgentFlags;

public class HotspotInterceptorDelegatorImpl extends BaseMethodInterceptorDelegatorImpl
implements IHotspotInterceptorDelegator {
    /**
     * Written by bindInterceptor and read on every begin and end call from any thread; volatile
     * makes a newly bound interceptor visible to those threads.
     */
    private volatile IHotspotInterceptor interceptor = null;

    public void OnHotspotBegin(int interceptorId, int traceId, String invokedObjClassName, String methodName)
    {
    }

    /**
     * Returns the interceptor's methodStart result, or 0 when the event is skipped or anything
     * throws.
     */
    public final int OnHotspotBeginExt(int interceptorId, int traceId, String invokedObjClassName, String methodName)
    {
        try {
            BootHotspotData hotspotData = null;
            final long threadId = Thread.currentThread().getId();
            // A thread id below the array length reads its own slot; for example, id 12 with a
            // 64-slot array reads hotspots[12]. The int cast loses nothing because the id is
            // smaller than the array length.
            if (threadId < BootHotspotData.hotspots.length) {
                hotspotData = BootHotspotData.hotspots[(int)threadId];
                // With flag24 set, the thread-local value replaces the array slot even when the id
                // fits.
                if (AgentFlags.flag24) {
                    hotspotData = BootHotspotData.hotspotThreadLocal.get();
                }
            } else {
                hotspotData = BootHotspotData.hotspotThreadLocal.get();
            }
            // A stackPtr equal to maxDepth already counts as full, so the interceptor never sees a
            // stack deeper than maxDepth.
            if (hotspotData == null || hotspotData.btId == -1 || hotspotData.corrupted || hotspotData.hotspotStackLocked ||hotspotData.stackPtr >= BootHotspotData.maxDepth) {
                return 0;
            }

            long callProfilerTime = 0;
            long callProfilerLongTime = 0;
            CallProfiler cp = registeredDelegate;
            // A zero start time means no profiling, and the finally block uses it to decide
            // whether to record the call.
            if (cp != null && cp.isProfilingEnabled()) {
                callProfilerTime = cp.getStartTime();
                callProfilerLongTime = cp.getStartTimeLong();
            }

            try {
                return interceptor.methodStart(interceptorId, traceId, hotspotData);
            } finally {
                // This runs in finally, so the call is recorded even when methodStart throws.
                if (callProfilerTime != 0) {
                    cp.recordHotspotCall(callProfilerTime, callProfilerLongTime, FastMethodInterceptorDelegatorImpl.CallType.METHOD_BEGIN);
                }
            }
        } catch (Throwable t) {
            safeWarn(decodedStrings[1] + t.toString() + decodedStrings[0], t);
        }
        return 0;
    }

    /**
     * Uses the same data lookup and skip rules as OnHotspotBeginExt, so begin and end events see
     * the same per-thread data.
     */
    public final void OnHotspotEnd(int intFastMethodId, int traceId, String invokedObjClassName, String methodName) {
        try {
            BootHotspotData hotspotData = null;
            final long threadId = Thread.currentThread().getId();
            if (threadId < BootHotspotData.hotspots.length) {
                hotspotData = BootHotspotData.hotspots[(int)threadId];
                if (AgentFlags.flag24) {
                    hotspotData = BootHotspotData.hotspotThreadLocal.get();
                }
            } else {
                hotspotData = BootHotspotData.hotspotThreadLocal.get();
            }
            if (hotspotData == null || hotspotData.btId == -1 || hotspotData.corrupted || hotspotData.hotspotStackLocked ||hotspotData.stackPtr >= BootHotspotData.maxDepth) {
                return;
            }

            long callProfilerTime = 0;
            long callProfilerLongTime = 0;
            CallProfiler cp = registeredDelegate;
            if (cp != null && cp.isProfilingEnabled()) {
                callProfilerTime = cp.getStartTime();
                callProfilerLongTime = cp.getStartTimeLong();
            }

            try {
                interceptor.methodEnd(intFastMethodId, traceId, hotspotData);
                // A stackPtr of 0 after methodEnd means the outermost hotspot frame has closed.
                // The data is then locked, and the guard above skips later events on this thread
                // until hotspotStackLocked is cleared elsewhere.
                if (hotspotData.stackPtr == 0) {
                    hotspotData.hotspotStackLocked = true;
                }
            } finally {
                if (callProfilerTime != 0) {
                    cp.recordHotspotCall(callProfilerTime, callProfilerLongTime, FastMethodInterceptorDelegatorImpl.CallType.METHOD_END);
                }
            }
        } catch (Throwable t) {
            safeWarn(decodedStrings[1] + t.toString()
                            + decodedStrings[2], t);
        }
    }

    /**
     * Stores the given interceptor; passing the instance that is already bound leaves the field
     * unchanged.
     */
    public final void bindInterceptor(IHotspotInterceptor interceptor) {
        if (this.interceptor == null || this.interceptor != interceptor) {
            this.interceptor = interceptor;
        }
    }

    /**
     * Message fragments around the Throwable text in the warnings: index 1 is the prefix, index 0
     * ends begin warnings and index 2 ends end warnings.
     */
    private static final String[] decodedStrings;
    static {
        String[] strings = new String[3];
        strings[0] = decodeString("".toCharArray());
        strings[1] = decodeString("".toCharArray());
        strings[2] = decodeString("".toCharArray());
        decodedStrings = strings;
    }

    // XOR-decodes an encoded string constant
    private static String decodeString(char[] chars) {
        // XORs each char in place with one of five fixed keys chosen by index modulo 5, then
        // interns the result.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}

package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BreakTracker;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptorDelegator;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.security.AccessController;

public class FastMethodInterceptorDelegatorImpl extends
        BaseMethodInterceptorDelegatorImpl implements
        IFastMethodInterceptorDelegator {
    static ThreadLocal<InterceptorTask> privilegedTasks = new ThreadLocal();

    private Object disabledMarker = new Object();


    private static final boolean breakTrackingEnabled = !AgentEntryPoint.reTransformSupported;

    private static final String skippedMethodDesc = decodeString("".toCharArray());

    private ThreadLocal<ReentrancyState> reentrancyGuard = new ReentrancyStateLocal(this);

    private final IFastInterceptorClassRegistry interceptorRegistry =
            FastInterceptorClassRegistryBoot.getRegisteredImplementation();

    public final int getTransformationId() {
        return reentrancyGuard.get().getTransformationId();
    }

    @Override
    public final void setAgentDisabled(boolean disabled) {
        this.agentDisabled = disabled;
    }

    public final Object safeOnMethodBegin(int interceptorId, int traceId, Object invokedObj, String methodName, String methodDesc, Object[] params) {
        try {
            if (agentDisabled || disabled) {
                return disabledMarker;
            }

            if (interceptorRegistry.shouldNotDispatchFMID(interceptorId)) {
                return null;
            }

            ReentrancyState reentrancyState = null;
            if (interceptorId > FastInterceptorClassRegistry.Id.IgnoreReentrantCheckOnBeginMarker.ordinal()) {
                reentrancyState = reentrancyGuard.get();
                if (reentrancyState.isActive()) {
                    // skip calls made while this thread is already inside an interceptor
                    return null;
                }

                reentrancyState.enter(traceId);
            }

            try {
                return safeOnMethodBeginNoReentrantCheck(interceptorId, traceId, invokedObj, methodName, methodDesc, params);
            } finally {
                if (reentrancyState != null)
                    reentrancyState.exit();
            }
        } catch (Throwable t) {
        }

        return null;
    }

    public final Object safeOnMethodBeginNoReentrantCheck(int interceptorId, int traceId, Object invokedObj, String methodName, String methodDesc, Object[] params) {
        try {
            final IFastMethodInterceptor interceptor =
                    interceptorRegistry.getFastInterceptorInstance(interceptorId);

            if (interceptor == null) {
                safeWarn(decodedStrings[1] + interceptorId + decodedStrings[4] +
                         methodName + "" + methodDesc, null);
            }

            try {
                if (breakTrackingEnabled && traceId > 0 && traceId < 5000) {
                    if (BreakTracker.BREAKER_ARRAY[traceId])
                        return null;
                }
            } catch (Throwable e) {}

            try {
                if (MethodTimer.enabled)
                    MethodTimer.startBeginTiming(traceId);

                if (usePrivilegedAction) {
                    Object obj = runMethodBeginPrivileged(interceptor, interceptorId, traceId, invokedObj, methodName, methodDesc, params);
                    if (!AgentFlags.flag24) {
                        return obj;
                    }
                }

                CallProfiler cp = registeredDelegate;
                long startTime = 0;
                long startTimeLong = 0;
                if (cp != null && cp.shouldProfile(interceptorId, interceptor)) {
                    startTime = cp.getStartTime();
                    startTimeLong = cp.getStartTimeLong();
                }

                final Object obj = interceptor.onMethodBegin(invokedObj, methodName, methodDesc, params, traceId);

                if (startTime != 0) {
                    cp.recordCall(startTime, startTimeLong, interceptorId, interceptor, CallType.METHOD_BEGIN);
                }

                return obj;
            } catch (Throwable t) {
                safeWarn(decodedStrings[5] + interceptor.getClass().getName() +
                         decodedStrings[2] + t.getMessage(), t);
                return null;
            } finally {
                if (MethodTimer.enabled)
                    MethodTimer.stopBeginTiming(traceId);
            }

        } catch (Throwable t) {
            //eat exception and continue
        }
        return null;
    }

    public final void safeOnMethodEnd(int interceptorId, int traceId, Object invokedObj, String methodName,
                                      String methodDesc, Object[] params, Object returnValue, Throwable throwable, Object payload) {
        try {
            if (invokedObj == null && methodDesc.equals(skippedMethodDesc))
            {
                return;
            }

            if (payload == disabledMarker) // disabled in safeOnMethodBegin
            {
                return;
            }

            ReentrancyState reentrancyState = reentrancyGuard.get();
            if (reentrancyState.isActive()) {
                // skip calls made while this thread is already inside an interceptor
                return;
            }

            reentrancyState.enter(traceId);
            try {
                safeOnMethodEndNoReentrantCheck(interceptorId, traceId, invokedObj, methodName, methodDesc, params, returnValue, throwable, payload);
            } finally {
                 reentrancyState.exit();
            }
        } catch (Throwable t) {
            //eat exception and continue
        }
    }

    public final void safeOnMethodEndNoReentrantCheck(int interceptorId, int traceId, Object invokedObj, String methodName,
                                                      String methodDesc, Object[] params, Object returnValue, Throwable throwable, Object payload) {
        try {
            final IFastMethodInterceptor interceptor =
                    interceptorRegistry.getFastInterceptorInstance(interceptorId);

            if (interceptor == null) {
                safeWarn(decodedStrings[1] + interceptorId + decodedStrings[3], null);

                return;
            }

            try {
                if (breakTrackingEnabled && traceId > 0 && traceId < 5000) {
                    if (BreakTracker.BREAKER_ARRAY[traceId])
                        return;
                }
            } catch (Throwable e){}


            try {
                if (MethodTimer.enabled)
                    MethodTimer.startEndTiming(traceId);

                if (usePrivilegedAction) {
                    runMethodEndPrivileged(interceptor, interceptorId, traceId, invokedObj, methodName, methodDesc, params, returnValue, payload, throwable);
                    if (!AgentFlags.flag24) {
                        return;
                    }
                }

                CallProfiler cp = registeredDelegate;
                long startTime = 0;
                long startTimeLong = 0;
                if (cp != null && cp.shouldProfile(interceptorId, interceptor)) {
                    startTime = cp.getStartTime();
                    startTimeLong = cp.getStartTimeLong();
                }

                interceptor.onMethodEnd(invokedObj, returnValue, methodName, methodDesc, params, throwable, payload, traceId);

                if (startTime != 0) {
                    cp.recordCall(startTime, startTimeLong, interceptorId, interceptor, CallType.METHOD_END);
                }
            } catch (Throwable t) {
                safeWarn(decodedStrings[0] +
                         interceptor.getClass().getName() + decodedStrings[2] + t.getMessage(), t);
            } finally {
                if (MethodTimer.enabled)
                    MethodTimer.stopEndTiming(traceId);
            }
        } catch (Throwable t) {
        }
    }

    static void runMethodEndPrivileged(IFastMethodInterceptor interceptor, final int intFastMethodId, final int traceId, Object invokedObj, String methodName, String methodDesc, Object[] params, Object returnValue, Object payload, Throwable throwable) {
        InterceptorTask task = privilegedTasks.get();
        if (task == null) {
            task = new InterceptorTask();
            privilegedTasks.set(task);
        }
        task.prepareEnd(interceptor, intFastMethodId, traceId, invokedObj, methodName, methodDesc, params, returnValue, payload, throwable);

        AccessController.doPrivileged(task);
    }

    static Object runMethodBeginPrivileged(IFastMethodInterceptor interceptor, final int intFastMethodId, final int traceId, Object invokedObj, String methodName, String methodDesc, Object[] params) {
        InterceptorTask task = privilegedTasks.get();
        if (task == null) {
            task = new InterceptorTask();
            privilegedTasks.set(task);
        }

        task.prepareBegin(interceptor, intFastMethodId, traceId, invokedObj, methodName, methodDesc, params);
        return AccessController.doPrivileged(task);
    }

    private static final String[] decodedStrings;

    static {
        String[] strings = new String[6];
        strings[0] = decodeString("".toCharArray());
        strings[1] = decodeString("".toCharArray());
        strings[2] = decodeString("".toCharArray());
        strings[3] = decodeString("".toCharArray());
        strings[4] = decodeString("".toCharArray());
        strings[5] = decodeString("".toCharArray());
        decodedStrings = strings;
    }

    // XOR-decodes an encoded string constant
    private static String decodeString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = '~';
                    break;
                case 1:
                    key = 'J';
                    break;
                case 2:
                    key = '\u0004';
                    break;
                case 3:
                    key = 'D';
                    break;
                default:
                    key = 'G';
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}

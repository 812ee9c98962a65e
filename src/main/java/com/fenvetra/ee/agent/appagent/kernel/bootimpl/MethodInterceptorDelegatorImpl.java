/*
 * Fans a woven method's begin and end events out to one or more AMethodInterceptor instances. The
 * constructor resolves interceptor names into the interceptor field, either one instance or an
 * array. safeOnMethodBegin and the two end entry points walk that field and pass each interceptor
 * to invokeMethodBegin or invokeMethodEnd, which skip broken transformations, time the call with
 * MethodTimer and report it to the CallProfiler. A static per-thread ReentrancyState guard makes
 * nested calls on the same thread return at once, and each entry point catches Throwable so none
 * escapes into the host method. When usePrivilegedAction is set, dispatchCall also runs a
 * per-thread DispatchTask under AccessController.doPrivileged.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BreakTracker;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.security.AccessController;

public class MethodInterceptorDelegatorImpl extends BaseMethodInterceptorDelegatorImpl
        implements IMethodInterceptorDelegator
{
    /**
     * One DispatchTask per thread per delegator, reused by dispatchCall so no task is allocated on
     * each call.
     */
    final ThreadLocal<DispatchTask> taskLocal;
    /**
     * True when the agent cannot retransform classes; only then are BreakTracker flags checked
     * before each interceptor call.
     */
    private static final boolean breakerEnabled;

    /**
     * Static, so it is shared by all delegators: a thread already inside any delegator's guarded
     * section is ignored by every delegator until it exits.
     */
    private static ThreadLocal<ReentrancyState> reentryGuard;
    /**
     * Holds null when nothing was resolved, a single AMethodInterceptor, or an AMethodInterceptor
     * array whose elements may be null for names that failed to load.
     */
    private Object interceptor;
    /**
     * Message fragments joined around names and exception messages to build the warnings passed to
     * safeWarn.
     */
    private static final String[] decodeStrings;

    /**
     * Reports the transformation id last set on this thread by invokeMethodBegin or
     * invokeMethodEnd, so it reflects the interceptor that ran most recently on this thread, which
     * need not belong to this delegator.
     */
    public final int getTransformationId() {
        return reentryGuard.get().getCurrentTransformationId();
    }

    /**
     * Leaves interceptor null, so every entry point returns immediately.
     */
    public MethodInterceptorDelegatorImpl() {
        this.taskLocal = new ThreadLocal();
    }

    /**
     * Each name is first looked up as a cached instance in InterceptorClassRegistry; otherwise its
     * class is loaded, created with its no-argument constructor and given the transformation id at
     * the same index. transformationIds must therefore be at least as long as interceptorNames,
     * and cached instances keep whatever id they already had. Nothing is built when the agent or
     * this delegator is disabled, or when this thread is already inside a delegator.
     */
    public MethodInterceptorDelegatorImpl(String[] interceptorNames, int[] transformationIds) {
        boolean flowFlag = AgentFlags.flowFlag;

        this.taskLocal = new ThreadLocal();
        try {
            if ((agentDisabled) || (this.disabled))
                return;
            // Ignore nested calls made while this thread is already inside the delegator
            if (reentryGuard.get().isActive()) {
                return;
            }
            reentryGuard.get().enter();
            try
            {
                if (interceptorNames.length == 1) {
                    this.interceptor = InterceptorClassRegistry.getInterceptorInstance(interceptorNames[0]);
                    if (this.interceptor != null) {
                        return;
                    }
                    Class c = loadInterceptorClass(interceptorNames[0]);
                    if (c != null) {
                        try {
                            this.interceptor = c.newInstance();
                            ((AMethodInterceptor)this.interceptor).setTransformationId(transformationIds[0]);
                        } catch (Throwable e) {
                            // If newInstance throws, the failure is logged and interceptor stays
                            // null, so this delegator does nothing at runtime.
                            safeWarn(decodeStrings[3] + interceptorNames[0] + decodeStrings[1] + e.getMessage(), e);
                        }
                    }
                    if (!flowFlag) {
                        return;
                    }
                }
                this.interceptor = new AMethodInterceptor[interceptorNames.length];
                for (int i = 0; i < interceptorNames.length; i++) {
                    ((AMethodInterceptor[])this.interceptor)[i] = InterceptorClassRegistry.getInterceptorInstance(interceptorNames[i]);
                    // A slot still null after this stays null; invokeMethodBegin and
                    // invokeMethodEnd skip null elements.
                    if (((AMethodInterceptor[])this.interceptor)[i] == null) {
                        Class c = loadInterceptorClass(interceptorNames[i]);
                        if (c != null)
                            try {
                                ((AMethodInterceptor[])this.interceptor)[i] = ((AMethodInterceptor)c.newInstance());
                                ((AMethodInterceptor[])this.interceptor)[i].setTransformationId(transformationIds[i]);
                            } catch (Throwable e) {
                                safeWarn(decodeStrings[3] + interceptorNames[i] + decodeStrings[1] + e.getMessage(), e);
                            }
                    }
                    if (flowFlag) break; 
                }
            }
            finally
            {
                // Runs even when loading throws, so the guard cannot stay active on this thread
                // after the constructor.
                reentryGuard.get().exit();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Returns null and logs a warning when the registry has no class for the name; callers then
     * leave that interceptor slot empty.
     */
    private final Class<? extends AMethodInterceptor> loadInterceptorClass(String interceptorName) {
        Class c = InterceptorClassRegistry.getInterceptorClass(interceptorName);
        if (c == null) {
            safeWarn(decodeStrings[3] + interceptorName + decodeStrings[4], null);
        }
        return c;
    }

    /**
     * Runs the begin hooks in array order. The guard is checked first, so interceptor code that
     * itself calls an instrumented method returns here at once instead of recursing into the
     * interceptors.
     */
    public final void safeOnMethodBegin(MethodExecutionEnvironment methodExecutionEnvironment) {
        boolean flowFlag = AgentFlags.flowFlag;
        try
        {
            if (this.interceptor == null) {
                return;
            }
            if (reentryGuard.get().isActive()) {
                return;
            }
            reentryGuard.get().enter();
            try
            {
                // A single interceptor is stored unwrapped; the array loop below handles the case
                // where the field holds an array.
                if ((this.interceptor instanceof AMethodInterceptor)) {
                    if (usePrivilegedAction) {
                        dispatchCall(CallType.SAFE_ON_METHOD_BEGIN, (AMethodInterceptor)this.interceptor, methodExecutionEnvironment);
                        if (!flowFlag) {
                            return;
                        }
                    }
                    invokeMethodBegin(methodExecutionEnvironment, (AMethodInterceptor)this.interceptor);
                    if (!flowFlag) {
                        return;
                    }
                }
                for (int i = 0; i < ((AMethodInterceptor[])this.interceptor).length; i++) {
                    if (usePrivilegedAction) {
                        dispatchCall(CallType.SAFE_ON_METHOD_BEGIN, ((AMethodInterceptor[])this.interceptor)[i], methodExecutionEnvironment);
                        if (!flowFlag) {
                            continue;
                        }
                    }
                    invokeMethodBegin(methodExecutionEnvironment, ((AMethodInterceptor[])this.interceptor)[i]);
                    if (flowFlag)
                        break;
                }
            }
            finally
            {
                reentryGuard.get().exit();
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * For one interceptor it skips the call when the transformation is flagged broken, records the
     * id as this thread's current one, then times and calls onMethodBegin. A Throwable from the
     * hook is logged with the interceptor's class name and not rethrown.
     */
    private final void invokeMethodBegin(MethodExecutionEnvironment methodExecutionEnvironment, AMethodInterceptor interceptor)
    {
        try {
            if (interceptor != null)
            {
                int transformationId = interceptor.getTransformationId();
                // Ids of 5000 or more skip the breaker check, and any failure inside the check,
                // such as a negative index, is ignored and the interceptor still runs.
                try
                {
                    // Without retransformation support, broken transformations are skipped here
                    if ((breakerEnabled) && (transformationId < 5000) && 
                            (BreakTracker.BREAKER_ARRAY[transformationId]))
                    {
                        return;
                    }
                }
                catch (Throwable e)
                {
                }
                // Set before the hook runs so that getTransformationId, called during the hook,
                // returns this interceptor's id.
                reentryGuard.get().setCurrentTransformationId(transformationId);
                // Paired with stopBeginTiming in the finally block, which also runs when the hook
                // throws.
                if (MethodTimer.enabled) {
                    MethodTimer.startBeginTiming(transformationId);
                }

                if (usePrivilegedAction) {
                    dispatchCall(CallType.METHOD_BEGIN, interceptor, methodExecutionEnvironment);
                    if (!AgentFlags.flowFlag) {
                        return;
                    }
                }
                long profileToken = 0L;
                long startTime = 0L;
                CallProfiler delegate = BaseMethodInterceptorDelegatorImpl.registeredDelegate;
                if ((delegate != null) && 
                        (delegate.isProfiling(methodExecutionEnvironment, interceptor)))
                {
                    profileToken = delegate.getProfileToken();
                    startTime = delegate.getStartTime();
                }

                interceptor.onMethodBegin(methodExecutionEnvironment);
                if (profileToken != 0L)
                {
                    delegate.record(profileToken, startTime, methodExecutionEnvironment, interceptor, CallType.METHOD_BEGIN);
                }
            }
        } catch (Throwable e) {
            if (interceptor != null)
                safeWarn(decodeStrings[2] + interceptor.getClass().getName() + decodeStrings[1] + e.getMessage(), e);
        }
        finally {
            if ((MethodTimer.enabled) && (interceptor != null))
                MethodTimer.stopBeginTiming(interceptor.getTransformationId());
        }
    }

    /**
     * Normal and exceptional exits share one path through invokeEndInterceptors.
     */
    public final void safeOnMethodEndNormal(MethodExecutionEnvironment methodExecutionEnvironment)
    {
        invokeEndInterceptors(methodExecutionEnvironment);
    }

    public final void safeOnMethodEndException(MethodExecutionEnvironment methodExecutionEnvironment)
    {
        invokeEndInterceptors(methodExecutionEnvironment);
    }

    /**
     * Guarded and exception-swallowing like safeOnMethodBegin. With interceptors [A, B, C], begin
     * runs A, B, C and this runs C, B, A, so the first interceptor to begin is the last to end.
     */
    private void invokeEndInterceptors(MethodExecutionEnvironment methodExecutionEnvironment) {
        boolean flowFlag = AgentFlags.flowFlag;
        try {
            if (this.interceptor == null) {
                return;
            }
            if (reentryGuard.get().isActive()) {
                return;
            }
            reentryGuard.get().enter();
            try
            {
                if ((this.interceptor instanceof AMethodInterceptor)) {
                    if (usePrivilegedAction) {
                        dispatchCall(CallType.SAFE_ON_METHOD_END, (AMethodInterceptor)this.interceptor, methodExecutionEnvironment);
                        if (!flowFlag) {
                            return;
                        }
                    }
                    invokeMethodEnd(methodExecutionEnvironment, (AMethodInterceptor)this.interceptor);
                    if (!flowFlag) {
                        return;
                    }
                }
                // End interceptors run in reverse order of the begin interceptors
                for (int i = ((AMethodInterceptor[])this.interceptor).length - 1; i >= 0; i--) {
                    if (usePrivilegedAction) {
                        dispatchCall(CallType.SAFE_ON_METHOD_END, ((AMethodInterceptor[])this.interceptor)[i], methodExecutionEnvironment);
                        if (!flowFlag) {
                            continue;
                        }
                    }
                    invokeMethodEnd(methodExecutionEnvironment, ((AMethodInterceptor[])this.interceptor)[i]);
                    if (flowFlag)
                        break;
                }
            }
            finally
            {
                reentryGuard.get().exit();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Same steps as invokeMethodBegin, but it uses the end timers and calls onMethodEnd.
     */
    private final void invokeMethodEnd(MethodExecutionEnvironment methodExecutionEnvironment, AMethodInterceptor interceptor) {
        try {
            if (interceptor != null)
            {
                int transformationId = interceptor.getTransformationId();
                try
                {
                    if ((breakerEnabled) && (transformationId < 5000) && 
                            (BreakTracker.BREAKER_ARRAY[transformationId]))
                    {
                        return;
                    }
                }
                catch (Throwable e)
                {
                }
                reentryGuard.get().setCurrentTransformationId(transformationId);
                if (MethodTimer.enabled) {
                    MethodTimer.startEndTiming(transformationId);
                }

                if (usePrivilegedAction) {
                    dispatchCall(CallType.METHOD_END, interceptor, methodExecutionEnvironment);
                    if (!AgentFlags.flowFlag) {
                        return;
                    }
                }
                long profileToken = 0L;
                long startTime = 0L;
                CallProfiler delegate = BaseMethodInterceptorDelegatorImpl.registeredDelegate;
                if ((delegate != null) && 
                        (delegate.isProfiling(methodExecutionEnvironment, interceptor)))
                {
                    profileToken = delegate.getProfileToken();
                    startTime = delegate.getStartTime();
                }

                interceptor.onMethodEnd(methodExecutionEnvironment);
                if (profileToken != 0L)
                {
                    delegate.record(profileToken, startTime, methodExecutionEnvironment, interceptor, CallType.METHOD_END);
                }
            }
        } catch (Throwable e) {
            if (interceptor != null)
                safeWarn(decodeStrings[0] + interceptor.getClass().getName() + decodeStrings[1] + e.getMessage(), e);
        }
        finally {
            if ((MethodTimer.enabled) && (interceptor != null))
                MethodTimer.stopEndTiming(interceptor.getTransformationId());
        }
    }

    /**
     * Loads this thread's reusable DispatchTask with the call, runs it through
     * AccessController.doPrivileged and then clears it. Reuse on one thread depends on the reentry
     * guard that every caller holds, since a nested call would overwrite the shared task.
     */
    final void dispatchCall(CallType type, AMethodInterceptor interceptor, MethodExecutionEnvironment mee)
    {
        DispatchTask dispatchTask = this.taskLocal.get();
        if (dispatchTask == null) {
            dispatchTask = new DispatchTask();
            this.taskLocal.set(dispatchTask);
        }
        dispatchTask.init(type, interceptor, mee, this);
        AccessController.doPrivileged(dispatchTask);
        dispatchTask.clear();
    }

    /**
     * Static entry points that let other classes in this package reach the private per-interceptor
     * methods of a given delegator.
     */
    static void invokeMethodBeginFor(MethodInterceptorDelegatorImpl delegator, MethodExecutionEnvironment methodExecutionEnvironment, AMethodInterceptor interceptor)
    {
        delegator.invokeMethodBegin(methodExecutionEnvironment, interceptor);
    }

    static void invokeMethodEndFor(MethodInterceptorDelegatorImpl delegator, MethodExecutionEnvironment methodExecutionEnvironment, AMethodInterceptor interceptor) {
        delegator.invokeMethodEnd(methodExecutionEnvironment, interceptor);
    }

    /**
     * Fills decodeStrings with five strings, each produced by the same position-keyed character
     * transform, then sets breakerEnabled and installs the per-thread guard.
     */
    static
    {
        // Decode the message strings
        String[] strings = new String[5];
        char[] data;
        int len;
        char[] res;
        int i;
        char c;
        int mask;
        data = "".toCharArray(); 
        len = data.length; 
        res = data; 
        for (i = 0; i < len; i+=1) {
            c = res[i];
            switch(i % 5) {
                case 0: mask = 77; break;
                case 1: mask = 100; break;
                case 2: mask = 102; break;
                case 3: mask = 86; break;
                default: mask = 121;
            }
            res[i] = (char) (c ^ mask);
        }

        strings[0] = new String(res).intern(); 
        data = "".toCharArray(); 
        len = data.length; 
        res = data; 
        for (i = 0; i < len; i+=1) {
            c = res[i];
            switch(i % 5) {
                case 0: mask = 77; break;
                case 1: mask = 100; break;
                case 2: mask = 102; break;
                case 3: mask = 86; break;
                default: mask = 121;
            }
            res[i] = (char) (c ^ mask);
        }

        strings[1] = new String(res).intern(); 
        data = "".toCharArray(); 
        len = data.length; 
        res = data; 
        for (i = 0; i < len; i+=1) {
            c = res[i];
            switch(i % 5) {
                case 0: mask = 77; break;
                case 1: mask = 100; break;
                case 2: mask = 102; break;
                case 3: mask = 86; break;
                default: mask = 121;
            }
            res[i] = (char) (c ^ mask);
        }

        strings[2] = new String(res).intern(); 
        data = "".toCharArray(); 
        len = data.length; 
        res = data; 
        for (i = 0; i < len; i+=1) {
            c = res[i];
            switch(i % 5) {
                case 0: mask = 77; break;
                case 1: mask = 100; break;
                case 2: mask = 102; break;
                case 3: mask = 86; break;
                default: mask = 121;
            }
            res[i] = (char) (c ^ mask);
        }

        strings[3] = new String(res).intern(); 
        data = "".toCharArray(); 
        len = data.length; 
        res = data; 
        for (i = 0; i < len; i+=1) {
            c = res[i];
            switch(i % 5) {
                case 0: mask = 77; break;
                case 1: mask = 100; break;
                case 2: mask = 102; break;
                case 3: mask = 86; break;
                default: mask = 121;
            }
            res[i] = (char) (c ^ mask);
        }

        strings[4] = new String(res).intern(); 
        decodeStrings = strings;

        // Read once at class load, so a later change to reTransformSupported has no effect here.
        breakerEnabled = !AgentEntryPoint.reTransformSupported;

        reentryGuard = new ReentryGuardLocal();
    }
}

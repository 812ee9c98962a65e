/*
 * Carries one interceptor callback into a PrivilegedAction: a caller fills the object with
 * prepareBegin or prepareEnd, and a later call to run invokes the interceptor's begin or end hook
 * with the stored values. run also reports the hook's cost to the registered CallProfiler when
 * that profiler says it is profiling this transformation and interceptor. The per-call state lives
 * in plain fields, so one thread at a time must prepare and then run the object, and prepare must
 * come before run.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.security.PrivilegedAction;

final class InterceptorTask
        implements PrivilegedAction<Object>
{
    /**
     * Selects which hook run invokes; any value other than METHOD_BEGIN or METHOD_END makes run do
     * nothing and return null.
     */
    private FastMethodInterceptorDelegatorImpl.CallType callType;
    private int transformationId;
    private IFastMethodInterceptor interceptor;
    private int methodIndex;
    private Object target;
    private String methodName;
    private String methodDesc;
    private Object[] args;
    private Object returnValue;
    /**
     * For end calls this holds the catcher identifier given to prepareEnd, which is forwarded to
     * onMethodEnd.
     */
    private Object auxValue;
    private Throwable throwable;

    /**
     * Leaves returnValue, auxValue and throwable as they were, which the begin branch of run does
     * not read.
     */
    void prepareBegin(IFastMethodInterceptor interceptor, int transformationId, int methodIndex, Object target, String methodName, String methodDesc, Object[] methodArgs)
    {
        this.callType = FastMethodInterceptorDelegatorImpl.CallType.METHOD_BEGIN;
        this.interceptor = interceptor;
        this.transformationId = transformationId;
        this.methodIndex = methodIndex;
        this.target = target;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
        this.args = methodArgs;
    }

    /**
     * Stores everything onMethodEnd needs, including the method's return value or thrown
     * exception.
     */
    void prepareEnd(IFastMethodInterceptor interceptor, int transformationId, int methodIndex, Object target, String methodName, String methodDesc, Object[] methodArgs, Object returnValue, Object catcherIdentifier, Throwable throwable)
    {
        boolean flowFlag = AgentFlags.flowFlag;
        this.interceptor = interceptor;
        this.callType = FastMethodInterceptorDelegatorImpl.CallType.METHOD_END;
        this.transformationId = transformationId;
        this.methodIndex = methodIndex;
        this.target = target;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
        this.args = methodArgs;
        this.returnValue = returnValue;
        this.auxValue = catcherIdentifier;
        this.throwable = throwable;
        if (AgentFlags.toggleFlag) AgentFlags.flowFlag = !flowFlag;
    }

    /**
     * Returns the begin hook's result for METHOD_BEGIN and null otherwise. A profile token of zero
     * means no timing is recorded, so record is only reached when isProfiling returned true and a
     * non-zero token was obtained.
     */
    public Object run()
    {
        Object retVal1 = null;

        long profileToken = 0L;
        long startTime = 0L;
        // Read once into a local so the same profiler serves both the check and the later record
        // call, even if the static field changes meanwhile.
        CallProfiler delegate = BaseMethodInterceptorDelegatorImpl.registeredDelegate;
        if ((delegate != null) && 
                (delegate.isProfiling(this.transformationId, this.interceptor)))
        {
            profileToken = delegate.getProfileToken();
            startTime = delegate.getStartTime();
        }
        switch (this.callType) {
        case METHOD_BEGIN:
            try {
                retVal1 = this.interceptor.onMethodBegin(this.target, this.methodName, this.methodDesc, this.args, this.methodIndex);
                // Recording happens only after the hook returns normally; if the hook throws,
                // nothing is recorded and the exception leaves run after the finally block.
                if (profileToken != 0L)
                {
                    delegate.record(profileToken, startTime, this.transformationId, this.interceptor, FastMethodInterceptorDelegatorImpl.CallType.METHOD_BEGIN);
                }
            } finally {
                // Release references to the intercepted call
                this.target = null;
                this.args = null;
            }
            break;
        case METHOD_END:
            try {
                this.interceptor.onMethodEnd(this.target, this.returnValue, this.methodName, this.methodDesc, this.args, this.throwable, this.auxValue, this.methodIndex);
                if (profileToken != 0L)
                {
                    delegate.record(profileToken, startTime, this.transformationId, this.interceptor, FastMethodInterceptorDelegatorImpl.CallType.METHOD_END);
                }
            } finally {
                // returnValue is not cleared here, so it stays referenced until the next
                // prepareEnd overwrites it.
                this.target = null;
                this.args = null;
                this.throwable = null;
                this.auxValue = null;
            }
            break;
        default:
            break;
        }

        return retVal1;
    }
}

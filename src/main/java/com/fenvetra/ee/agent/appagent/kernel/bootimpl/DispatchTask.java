/*
 * Runs one interceptor callback as a privileged action, dispatching on the call type either to a
 * direct begin or end call on the interceptor or to the delegator's static begin or end helper.
 * init fills the fields, run uses them, and clear drops the references, so run must follow init.
 * After a direct call, a registered profiler that chose to record is sent its uid and app id.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

import java.security.PrivilegedAction;

final class DispatchTask implements PrivilegedAction<Object> {
    private AMethodInterceptor ih;
    private MethodExecutionEnvironment mee;
    private MethodInterceptorDelegatorImpl del;
    private MethodInterceptorDelegatorImpl.CallType ct;

    DispatchTask() {
    }

    void init(MethodInterceptorDelegatorImpl.CallType callType, AMethodInterceptor ih, MethodExecutionEnvironment mee, MethodInterceptorDelegatorImpl del) {
        this.ct = callType;
        this.ih = ih;
        this.mee = mee;
        this.del = del;
    }

    void clear() {
        this.ih = null;
        this.mee = null;
        this.del = null;
    }

    public Object run() {
        long uid = 0L;
        long appId = 0L;

        CallProfiler ls = BaseMethodInterceptorDelegatorImpl.registeredDelegate;
        // A zero uid means nothing is recorded, so a profiler returning uid 0 skips recording even
        // when shouldRecord was true.
        if(ls != null && ls.shouldRecord(this.mee, this.ih)) {
            uid = ls.currentUid();
            appId = ls.currentAppId();
        }

        // the call type's ordinal is mapped to the case numbers below
        switch (CallTypeMap.caseIndex[this.ct.ordinal()]) {
            case 1:
                this.ih.onMethodBegin(this.mee);
                if(uid != 0L) {
                    ls.record(uid, appId, this.mee, this.ih, MethodInterceptorDelegatorImpl.CallType.METHOD_BEGIN);
                }
                break;
            case 2:
                this.ih.onMethodEnd(this.mee);
                if(uid != 0L) {
                    ls.record(uid, appId, this.mee, this.ih, MethodInterceptorDelegatorImpl.CallType.METHOD_END);
                }
                break;
            // The delegator cases never report to the profiler.
            case 3:
                MethodInterceptorDelegatorImpl.invokeMethodBeginFor(this.del, this.mee, this.ih);
                break;
            case 4:
                MethodInterceptorDelegatorImpl.invokeMethodEndFor(this.del, this.mee, this.ih);
        }

        // The result is always null.
        return null;
    }
}

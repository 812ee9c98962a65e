/*
 * Delegator for fast interceptors addressed by int id; whatever safeOnMethodBegin returns is
 * passed back as payload to safeOnMethodEnd.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public interface IFastMethodInterceptorDelegator extends IBaseMethodInterceptorDelegator {
    Object safeOnMethodBegin(int interceptorId, int traceId, Object invokedObj, String methodName, String methodDesc,
                             Object[] params);

    void safeOnMethodEnd(int interceptorId, int traceId, Object invokedObj, String methodName, String methodDesc,
                         Object[] params, Object returnValue, Throwable throwable, Object payload);
}

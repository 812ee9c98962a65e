package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Interceptor addressed by an int id; the payload returned at the begin comes back at the end.
 */
public interface IFastMethodInterceptor {
    /**
     * Whatever this returns, null included, is passed back as payload to onMethodEnd.
     */
    Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params, int traceId);

    void onMethodEnd(Object invokedObject, Object returnValue, String className, String methodName, Object[] params,
                     Throwable exception, Object payload, int traceId);
}

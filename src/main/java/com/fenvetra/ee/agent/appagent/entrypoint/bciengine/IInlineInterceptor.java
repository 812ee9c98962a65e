/*
 * Interceptor for inline-instrumented methods; InlineInterceptorDelegator passes the method id as
 * bciTag and hands oguid through unchanged.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public interface IInlineInterceptor {
    void methodStart(Object instance, String className, String methodName, Object[] paramValues, int bciTag, Object oguid);

    void methodEnd(Object instance, String className, String methodName, Object[] params, Throwable throwable,
                   Object result, int bciTag, Object oguid);
}

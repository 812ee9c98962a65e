/*
 * Finds an IInlineInterceptor by id in a concurrent map and forwards the begin and end calls to
 * it. Anything the interceptor throws is swallowed, so the instrumented method carries on as if it
 * were not there. Registration can happen at any time, and a call for an id that is not registered
 * yet does nothing.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Static entry that instrumented code calls when an inline interceptor's template can't be inlined.
 */
public final class InlineInterceptorDelegator {
    private static final ConcurrentHashMap<Integer, IInlineInterceptor> interceptors =
            new ConcurrentHashMap<Integer, IInlineInterceptor>();

    private InlineInterceptorDelegator() {
    }

    public static void registerInterceptor(int interceptorId, IInlineInterceptor interceptor) {
        // Null is skipped because ConcurrentHashMap rejects null values; registering an id again
        // replaces its interceptor.
        if (interceptor != null) {
            interceptors.put(interceptorId, interceptor);
        }
    }

    public static void methodStart(int methodId, int interceptorId, Object instance, String className,
                                   String methodName, Object[] params, Object oguid) {
        try {
            // An id with no registered interceptor is a silent no-op.
            IInlineInterceptor interceptor = interceptors.get(interceptorId);
            if (interceptor != null) {
                interceptor.methodStart(instance, className, methodName, params, methodId, oguid);
            }
        } catch (Throwable t) {
            // an interceptor never reaches the application
        }
    }

    public static void methodEnd(int methodId, int interceptorId, Object instance, String className,
                                 String methodName, Object[] params, Throwable throwable, Object result, Object oguid) {
        try {
            IInlineInterceptor interceptor = interceptors.get(interceptorId);
            if (interceptor != null) {
                // The interceptor takes throwable before result, the same order as this static
                // entry.
                interceptor.methodEnd(instance, className, methodName, params, throwable, result, methodId, oguid);
            }
        } catch (Throwable t) {
            // an interceptor never reaches the application
        }
    }
}

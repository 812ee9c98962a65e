/*
 * Maps interceptor names to AMethodInterceptor classes and back; InterceptorClassRegistryBoot
 * forwards its static calls to the registered implementation.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public interface IInterceptorClassRegistry {
    void bindClass(String interceptorId, Class<? extends AMethodInterceptor> interceptorClass);

    String getInterceptorName(Class<? extends AMethodInterceptor> interceptorClass);

    String getInterceptorDescription(Class<? extends AMethodInterceptor> interceptorClass);

    String getInterceptorClassName(String interceptorName);
}

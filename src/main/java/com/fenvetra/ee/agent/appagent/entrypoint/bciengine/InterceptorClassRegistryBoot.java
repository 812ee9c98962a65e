/*
 * Forwards static calls to the single IInterceptorClassRegistry the start sets; the last
 * setRegisteredImplementation call wins.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Boot-side access to the interceptor class registry that the agent's start registers.
 */
public final class InterceptorClassRegistryBoot {
    /**
     * Volatile, so a registry set during start is visible to instrumented code on other threads.
     */
    private static volatile IInterceptorClassRegistry registeredImplementation;

    private InterceptorClassRegistryBoot() {
    }

    public static void setRegisteredImplementation(IInterceptorClassRegistry registry) {
        registeredImplementation = registry;
    }

    public static IInterceptorClassRegistry getRegisteredImplementation() {
        return registeredImplementation;
    }

    /**
     * There is no null check, so these calls throw NullPointerException before
     * setRegisteredImplementation has run.
     */
    public static void bindClass(String interceptorId, Class<? extends AMethodInterceptor> interceptorClass) {
        registeredImplementation.bindClass(interceptorId, interceptorClass);
    }

    public static String getInterceptorDescription(Class<? extends AMethodInterceptor> interceptorClass) {
        return registeredImplementation.getInterceptorDescription(interceptorClass);
    }

    public static String getInterceptorClassName(String interceptorName) {
        return registeredImplementation.getInterceptorClassName(interceptorName);
    }
}

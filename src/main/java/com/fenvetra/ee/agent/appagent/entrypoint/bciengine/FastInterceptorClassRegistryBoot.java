/*
 * Forwards static calls to the single IFastInterceptorClassRegistry the start sets; the last
 * setRegisteredImplementation call wins.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Boot-side access to the fast interceptor registry that the agent's start registers.
 */
public final class FastInterceptorClassRegistryBoot {
    /**
     * Volatile, so a registry set during start is visible to instrumented code on other threads.
     */
    private static volatile IFastInterceptorClassRegistry registeredImplementation;

    private FastInterceptorClassRegistryBoot() {
    }

    public static void setRegisteredImplementation(IFastInterceptorClassRegistry registry) {
        registeredImplementation = registry;
    }

    public static IFastInterceptorClassRegistry getRegisteredImplementation() {
        return registeredImplementation;
    }

    /**
     * There is no null check, so calling these before setRegisteredImplementation throws
     * NullPointerException.
     */
    public static int bindFastInterceptorInstance(IFastMethodInterceptor interceptor) {
        return registeredImplementation.bindFastInterceptorInstance(interceptor);
    }

    public static IFastMethodInterceptor getFastInterceptorInstance(int interceptorId) {
        return registeredImplementation.getFastInterceptorInstance(interceptorId);
    }

    public static Class<?> getFastClass(String name) {
        return registeredImplementation.getFastClass(name);
    }
}

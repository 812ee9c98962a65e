package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public interface IFastInterceptorClassRegistry {
    /** @return the id the instance is bound under */
    int bindFastInterceptorInstance(IFastMethodInterceptor interceptor);

    /**
     * FastInterceptorClassRegistry returns null for a negative, too large or unbound id.
     */
    IFastMethodInterceptor getFastInterceptorInstance(int interceptorId);

    /** @return true when nothing is to be called for this id */
    boolean shouldNotDispatchFMID(int interceptorId);

    /** @return the id of the bound class, or -1 */
    int getFastInterceptorId(Class<?> interceptorClass);

    String getInterceptorName(Class<?> interceptorClass);

    /**
     * FastInterceptorClassRegistry answers both class names and interceptor names.
     */
    Class<?> getFastClass(String name);
}

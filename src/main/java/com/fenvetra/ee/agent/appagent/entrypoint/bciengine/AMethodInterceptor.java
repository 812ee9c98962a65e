package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Base of the interceptors that the method delegator calls at the begin and the end of an instrumented method.
 */
public abstract class AMethodInterceptor {
    private volatile int transformationId;

    public AMethodInterceptor() {
    }

    public abstract void onMethodBegin(MethodExecutionEnvironment env);

    public abstract void onMethodEnd(MethodExecutionEnvironment env);

    public String getName() {
        return getClass().getName();
    }

    public String getDescription() {
        return null;
    }

    public int getPriority() {
        return 0;
    }

    public int getTransformationId() {
        return transformationId;
    }

    public void setTransformationId(int transformationId) {
        this.transformationId = transformationId;
    }
}

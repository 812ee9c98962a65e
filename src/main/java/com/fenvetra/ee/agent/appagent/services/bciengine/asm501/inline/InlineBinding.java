package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

/**
 * The ids an instrumented method passes to the inline interceptor delegator.
 */
public class InlineBinding {
    private final int methodId;
    private final int interceptorId;

    /**
     * InlineMethodWriter.weave passes the same id for both.
     */
    public InlineBinding(int methodId, int interceptorId) {
        this.methodId = methodId;
        this.interceptorId = interceptorId;
    }

    public int getMethodId() {
        return methodId;
    }

    public int getInterceptorId() {
        return interceptorId;
    }
}

package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Base of the interceptors that the fast delegator calls with the invocation's parts. Called
 * through the plain delegator, the environment is taken apart for the same two methods; the
 * begin payload is not carried to the end there.
 */
public abstract class AFastMethodInterceptor extends AMethodInterceptor implements IFastMethodInterceptor {

    @Override
    public void onMethodBegin(MethodExecutionEnvironment env) {
        // Splits the environment into the fast signature and passes this interceptor's
        // transformation id.
        onMethodBegin(env.getInvokedObject(), env.getClassName(), env.getMethodName(), env.getParams(),
                getTransformationId());
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment env) {
        // The null stands for the begin payload, so fast implementations must accept null there.
        onMethodEnd(env.getInvokedObject(), env.getReturnValue(), env.getClassName(), env.getMethodName(),
                env.getParams(), env.getException(), null, getTransformationId());
    }
}

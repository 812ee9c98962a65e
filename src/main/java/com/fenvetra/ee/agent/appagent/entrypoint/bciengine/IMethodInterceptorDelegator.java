/*
 * Per-method delegator whose end call is split into a normal return and an exception, each taking
 * that call's MethodExecutionEnvironment.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public interface IMethodInterceptorDelegator extends IBaseMethodInterceptorDelegator {
    void safeOnMethodBegin(MethodExecutionEnvironment methodExecutionEnvironment);

    void safeOnMethodEndNormal(MethodExecutionEnvironment methodExecutionEnvironment);

    void safeOnMethodEndException(MethodExecutionEnvironment methodExecutionEnvironment);
}

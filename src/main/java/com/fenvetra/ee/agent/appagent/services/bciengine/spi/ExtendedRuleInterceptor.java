package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * The interceptor class that {@link ExtendedInstrumentationRule}s carry. The rule's includes and
 * excludes drive the instrumentation; the interceptor itself adds nothing at method begin or end.
 */
public class ExtendedRuleInterceptor extends AMethodInterceptor {

    public ExtendedRuleInterceptor() {
    }

    /**
     * Both callbacks do nothing, so an instrumented method pays only for the call.
     */
    @Override
    public void onMethodBegin(MethodExecutionEnvironment env) {
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment env) {
    }
}

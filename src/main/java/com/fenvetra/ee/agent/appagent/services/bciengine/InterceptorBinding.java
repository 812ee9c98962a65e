/*
 * Holds the rules whose interceptors one rewritten method calls. The array is stored and returned
 * as given, without a copy.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;

/**
 * The rules whose interceptors a rewritten method calls.
 */
public class InterceptorBinding {
    private final InstrumentationRule[] rules;

    public InterceptorBinding(InstrumentationRule[] rules) {
        this.rules = rules;
    }

    public InstrumentationRule[] getRules() {
        return rules;
    }
}

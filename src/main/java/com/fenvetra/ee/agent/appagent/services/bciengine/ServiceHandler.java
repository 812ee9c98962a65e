package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;

/**
 * What a phase of an {@link InterceptorRegistrar} does with each of its rules.
 */
interface ServiceHandler {
    /**
     * Called once for each rule of the phase, with that phase's processor.
     */
    void handle(MatchRuleProcessor processor, InstrumentationRule rule);
}

package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;

/**
 * Start phase: the rule becomes pending, to be applied.
 */
class StartPhaseAction implements ServiceHandler {
    public void handle(MatchRuleProcessor processor, InstrumentationRule rule) {
        // Reports the rule and registers it with the processor as pending.
        processor.reportAndRegister(rule);
    }
}

package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;

/**
 * Stop phase: the rule is withdrawn, to be removed.
 */
class DefaultServiceHandler implements ServiceHandler {
    /**
     * This is called once per withdrawn rule. Removal is left to the processor.
     */
    public void handle(MatchRuleProcessor processor, InstrumentationRule rule) {
        processor.removeRule(rule);
    }
}

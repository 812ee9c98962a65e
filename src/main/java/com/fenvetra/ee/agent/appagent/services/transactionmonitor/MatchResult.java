package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;

import java.util.Collections;
import java.util.Set;

/**
 * What a transaction rule matched in a loaded class: either the key of the handler to notify, or the
 * per-class rules to apply with a retransform.
 */
class MatchResult
{
    private final String handlerKey;
    private final Set<InstrumentationRule> rules;

    /**
     * Handler-based result: getRules gives an empty set, never null.
     */
    MatchResult(String handlerKey)
    {
        this.handlerKey = handlerKey;
        this.rules = Collections.emptySet();
    }

    /**
     * Rule-based result: handlerKey stays null, which is the test isHandlerBased makes.
     */
    MatchResult(Set<InstrumentationRule> rules)
    {
        this.handlerKey = null;
        this.rules = rules;
    }

    boolean isHandlerBased()
    {
        return handlerKey != null;
    }

    String getHandlerKey()
    {
        return handlerKey;
    }

    Set<InstrumentationRule> getRules()
    {
        return rules;
    }
}

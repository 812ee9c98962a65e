package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;

import java.util.List;

/**
 * Where interceptor rules are read from.
 */
public interface RuleSource {
    /**
     * The interceptor rules this source holds, each an InstrumentationRule.
     */
    List<InstrumentationRule> getInterceptors();
}

package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchRuleProcessor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import org.apache.log4j.Logger;

/**
 * Keeps one rule of the engine that applies the given interceptor to all methods of the configured class;
 * configuring another class replaces the rule, an empty name removes it.
 */
public class ClassRuleRegistry {
    private static final Logger LOG = Logger.getLogger(ClassRuleRegistry.class.getName());

    private final MatchRuleProcessor rules;
    private final Class<? extends AMethodInterceptor> interceptorClass;

    public ClassRuleRegistry(InstrumentationService engine, Class<? extends AMethodInterceptor> interceptorClass) {
        this(LOG, engine, interceptorClass);
    }

    ClassRuleRegistry(Logger log, InstrumentationService engine, Class<? extends AMethodInterceptor> interceptorClass) {
        this.rules = new MatchRuleProcessor(log, engine, false);
        this.interceptorClass = interceptorClass;
    }

    /**
     * Synchronized so concurrent calls can't interleave the clear, register and commit steps.
     */
    public synchronized void configure(String name) throws InstrumentationException {
        // Clearing the pending rules first makes each call replace the previous rule instead of
        // adding to it.
        rules.getPendingRules().clear();
        // Null counts as empty and spaces around the name are trimmed, so a blank name gives no
        // rule.
        InstrumentationRule rule = ruleFor(name == null ? "" : name.trim(), interceptorClass);
        if (rule != null) {
            rules.reportAndRegister(rule);
        }
        // Applied and committed even without a new rule; that is how an empty name removes the old
        // one.
        rules.applyChanges();
        rules.commit();
    }

    /** @return the rule for the configured name, trimmed; null for none */
    InstrumentationRule ruleFor(String name, Class<? extends AMethodInterceptor> interceptorClass) {
        return name.length() > 0 ? new InstrumentationRule(new ClassRule(name), interceptorClass) : null;
    }
}

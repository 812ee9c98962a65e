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
        this.rules = new MatchRuleProcessor(LOG, engine, false);
        this.interceptorClass = interceptorClass;
    }

    public synchronized void configure(String className) throws InstrumentationException {
        rules.getPendingRules().clear();
        if (className != null && className.trim().length() > 0) {
            rules.reportAndRegister(new InstrumentationRule(new ClassRule(className.trim()), interceptorClass));
        }
        rules.applyChanges();
        rules.commit();
    }
}

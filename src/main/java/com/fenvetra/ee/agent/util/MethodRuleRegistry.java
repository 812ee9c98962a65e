package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchRuleProcessor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

/**
 * Keeps one rule of the engine that applies the given interceptor to the configured method, named
 * <code>package.Class.method</code>; configuring another method replaces the rule, an empty name removes it.
 */
public class MethodRuleRegistry {
    private static final Logger LOG = Logger.getLogger(MethodRuleRegistry.class.getName());

    private final MatchRuleProcessor rules;
    private final Class<? extends AMethodInterceptor> interceptorClass;

    public MethodRuleRegistry(InstrumentationService engine, Class<? extends AMethodInterceptor> interceptorClass) {
        this.rules = new MatchRuleProcessor(LOG, engine, false);
        this.interceptorClass = interceptorClass;
    }

    public synchronized void configure(String methodName) throws InstrumentationException {
        rules.getPendingRules().clear();
        String name = methodName == null ? "" : methodName.trim();
        int dot = name.lastIndexOf('.');
        if (dot > 0 && dot < name.length() - 1) {
            StringMatch method = new StringMatch(StringMatchType.EQUALS, name.substring(dot + 1));
            rules.reportAndRegister(new InstrumentationRule(new ClassRule(name.substring(0, dot), method), interceptorClass));
        } else if (name.length() > 0) {
            LOG.warn(name);
        }
        rules.applyChanges();
        rules.commit();
    }
}

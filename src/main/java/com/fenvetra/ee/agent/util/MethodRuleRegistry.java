/*
 * Turns a configured dotted name into an instrumentation rule that matches one method exactly, for
 * the interceptor class given to the base registry.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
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
public class MethodRuleRegistry extends ClassRuleRegistry {
    private static final Logger LOG = Logger.getLogger(MethodRuleRegistry.class.getName());

    public MethodRuleRegistry(InstrumentationService engine, Class<? extends AMethodInterceptor> interceptorClass) {
        super(LOG, engine, interceptorClass);
    }

    /**
     * Splits at the last dot, so "a.b.C.run" gives class "a.b.C" and method "run"; null means no
     * rule.
     */
    InstrumentationRule ruleFor(String name, Class<? extends AMethodInterceptor> interceptorClass) {
        int dot = name.lastIndexOf('.');
        // Requires a dot that is neither first nor last, so ".run" and "a.b." yield no rule.
        if (dot > 0 && dot < name.length() - 1) {
            StringMatch method = new StringMatch(StringMatchType.EQUALS, name.substring(dot + 1));
            return new InstrumentationRule(new ClassRule(name.substring(0, dot), method), interceptorClass);
        }
        // An empty name quietly means no rule; any other malformed name is logged as a warning
        // before returning null.
        if (name.length() > 0) {
            LOG.warn(name);
        }
        return null;
    }
}

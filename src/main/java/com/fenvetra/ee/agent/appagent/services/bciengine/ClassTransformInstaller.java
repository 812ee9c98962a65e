/*
 * Joins the engine to its transform state and then hands it the rules already registered, so
 * classes loaded before the transformer existed can be rewritten. Call registerRules first.
 * installTransformer does nothing when there are no rules, and it logs instrumentation and
 * thread-stack failures instead of throwing them.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import org.apache.log4j.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Run once all services are up: joins the engine to its rules and re-instruments the classes
 * loaded before the transformer was installed.
 */
public class ClassTransformInstaller {
    private static final Logger logger = Logger.getLogger(ClassTransformInstaller.class);
    private final InstrumentationService engine;

    public ClassTransformInstaller(InstrumentationService engine) {
        this.engine = engine;
    }

    public void registerRules() {
        engine.getTransformState().addListener(engine);
    }

    public void installTransformer() {
        try {
            // The rules are copied into a new set, so the call below works on a snapshot that
            // later rule changes don't touch.
            Set<InstrumentationRule> rules = new HashSet<InstrumentationRule>(engine.getTransformState().getSpecs());
            if (rules.isEmpty()) {
                return;
            }
            engine.matchesMethodRules(rules, Collections.<InstrumentationRule>emptySet(), false);
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName());
        } catch (ThreadStackException e) {
            logger.warn(e.toString());
        }
    }
}

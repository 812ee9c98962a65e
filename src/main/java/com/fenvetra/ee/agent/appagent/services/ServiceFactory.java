/*
 * Declares a retransformation service: an engine registers itself as handler, transformers are
 * added to it, and loaded classes can be rewritten again by class object, by class name, or by a
 * set of rules minus a set of exclusions, with a ClassListener passed along on each request.
 * isEnabled lets a caller check whether to use it at all.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;

import java.lang.instrument.ClassFileTransformer;
import java.util.Set;

/**
 * A retransformation service the kernel's context may offer; the engine's registry hands its transformer and
 * its retransformation requests to it when present.
 */
public interface ServiceFactory {
    void registerHandler(InstrumentationService engine);

    boolean isEnabled();

    void addTransformer(ClassFileTransformer transformer);

    /**
     * Each retransform method reports failure by throwing InstrumentationException rather than
     * through a return value.
     */
    void retransformClasses(ClassListener listener, Class<?>... classes) throws InstrumentationException;

    void retransformNamedClasses(ClassListener listener, String... classNames) throws InstrumentationException;

    void retransformFiltered(ClassListener listener, Set<InstrumentationRule> rules, Set<InstrumentationRule> excludes,
                             boolean matchNonStatic) throws InstrumentationException;
}

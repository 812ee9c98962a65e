/*
 * Declares how a listener registers for classes by Class objects, by class names, or by rule sets
 * with a blacklist and an enhance flag. It also lets callers add a ClassFileTransformer.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;

import java.lang.instrument.ClassFileTransformer;
import java.util.Set;

public interface ClassRegistry {
    void addClassTargets(ClassListener listener, Class<?>... classes) throws InstrumentationException;

    void addNameTargets(ClassListener listener, String... classNames) throws InstrumentationException;

    void addMatchTargets(ClassListener listener, Set<InstrumentationRule> matches, Set<InstrumentationRule> blackList, boolean enhance) throws InstrumentationException;

    void addTransformer2(ClassFileTransformer transformer);
}

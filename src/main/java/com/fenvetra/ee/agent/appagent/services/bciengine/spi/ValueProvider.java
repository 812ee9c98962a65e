package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Answers questions about a class's hierarchy and annotations, from the loaded class or from its bytes.
 */
public interface ValueProvider {

    boolean isAssignableFrom(String className);

    boolean isAssignableTo(String className);

    /**
     * The match methods take a StringMatch pattern. The isAssignable methods, hasAnnotation and
     * implementsInterface take an exact name.
     */
    boolean matchesSuperClass(StringMatch match);

    boolean matchesInterface(StringMatch match);

    boolean matchesAnnotation(StringMatch match);

    boolean matchesMethodAnnotation(StringMatch match);

    boolean hasAnnotation(String annotationName);

    boolean matchesClassName(StringMatch classNameMatcher);

    String getClassName();

    boolean implementsInterface(String interfaceName);

    String[] getAnnotationNames(String[] names);
}

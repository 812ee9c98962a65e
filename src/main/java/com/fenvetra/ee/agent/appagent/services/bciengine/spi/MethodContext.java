package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * What a {@link Rule} is shown besides the class name and loader and the class view.
 */
public interface MethodContext {

    String getName();

    String getClassName();

    /**
     * ExactNameFilter accepts null here and treats it as no arguments.
     */
    String[] getArguments();

    AnnotationData[] getParameters();

    AnnotationData[] getEntries();
}

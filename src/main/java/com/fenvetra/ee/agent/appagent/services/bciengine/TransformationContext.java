package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * The transformation a method is instrumented in; its scope is the loader of the class being transformed.
 */
public interface TransformationContext {
    /**
     * The loader whose classes the instrumented method sees.
     */
    ClassLoader getScope();
}

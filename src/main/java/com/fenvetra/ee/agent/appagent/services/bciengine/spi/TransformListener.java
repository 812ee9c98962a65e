/*
 * Declares two callbacks that take a class name, its loader and the matched rule. Only
 * beforeTransform may throw ReentryException.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public interface TransformListener
{
    public abstract void beforeTransform(String className, ClassLoader loader, InstrumentationRule matchedRule)
            throws ReentryException;

    public abstract void afterTransform(String className, ClassLoader loader, InstrumentationRule matchedRule);
}

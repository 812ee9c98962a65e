package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Told about each class the transformer rewrote.
 */
public interface ClassListener {
    /**
     * methodCount is 0 for a class that was loaded without being transformed.
     */
    void classTransformed(String className, ClassLoader loader, int methodCount);
}

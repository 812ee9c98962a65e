package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Listener the engine adds to its transformer.
 */
public interface ClassMatcher extends ClassListener {
}

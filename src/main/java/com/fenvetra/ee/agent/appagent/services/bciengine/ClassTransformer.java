package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * The bytecode library's side of the engine's class transformation.
 */
public interface ClassTransformer {
}

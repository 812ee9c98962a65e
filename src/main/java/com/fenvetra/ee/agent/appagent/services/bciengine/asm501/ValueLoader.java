package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

/**
 * A frame local whose initial value is pushed by {@link #load}.
 */
public abstract class ValueLoader implements FrameInfo {
}

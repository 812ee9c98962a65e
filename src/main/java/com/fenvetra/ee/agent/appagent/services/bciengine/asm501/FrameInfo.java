package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * A local that inlined code needs in the instrumented method's frame.
 */
public interface FrameInfo {
    /**
     * A type of size 0 (void) gets no local in InlineMethodWriter.
     */
    Type getType();

    /**
     * Pushes the initial value of the local.
     */
    void load(MethodVisitor mv);
}

package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

import org.objectweb.asm.MethodVisitor;

/**
 * Something inlined code adds to the instrumented method besides its instructions.
 */
public interface InlineElement {
    void apply(MethodVisitor methodGenerator);
}

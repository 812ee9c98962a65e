/*
 * Records one try/catch range of inlined code and replays it through apply, which passes start,
 * end, handler and type unchanged to visitTryCatchBlock.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

/**
 * A try/catch block of inlined code.
 */
public class TryCatchEntry implements InlineElement {
    private final Label start;
    private final Label end;
    private final Label handler;
    /**
     * In ASM, a null type means a handler that catches every throwable, as a finally block does.
     */
    private final String type;

    public TryCatchEntry(Label start, Label end, Label handler, String type) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.type = type;
    }

    public void apply(MethodVisitor methodGenerator) {
        methodGenerator.visitTryCatchBlock(start, end, handler, type);
    }
}

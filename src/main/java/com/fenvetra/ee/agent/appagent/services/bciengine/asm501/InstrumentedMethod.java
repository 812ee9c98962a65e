package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The writer of an instrumented method, with the locals the instrumentation added.
 */
public abstract class InstrumentedMethod extends MethodVisitor {
    protected InstrumentedMethod(MethodVisitor mv) {
        // Visitor calls are passed through to mv at ASM9 API level.
        super(Opcodes.ASM9, mv);
    }

    /**
     * Returns the first slot of a new local. In InlineMethodWriter, long and double take two
     * slots.
     */
    public abstract int newLocal(Type type);

    public abstract int getThrowableLocal();

    public abstract int getReturnValueLocal();

    public abstract int getParameterArrayLocal();
}

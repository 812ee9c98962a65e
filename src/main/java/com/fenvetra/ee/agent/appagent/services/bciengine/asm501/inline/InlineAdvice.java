package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.AttributeMap;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template.InlineContext;

/**
 * Code to put into an instrumented method at its entry or before it is left.
 */
public class InlineAdvice {
    private final TemplateInsn[] insns;

    public InlineAdvice(TemplateInsn[] insns, AttributeMap attributes, InlineContext context) {
        this.insns = insns;
    }

    /**
     * Writes the code to the method visitor.
     */
    public void accept(MethodVisitor mv) {
        // One end label, placed after the last instruction, lets any template instruction jump
        // past the rest of the advice.
        Label end = new Label();
        for (TemplateInsn insn : insns) {
            insn.accept(mv, end);
        }
        // A new label on each call lets the same advice be written before several returns of one
        // method.
        mv.visitLabel(end);
    }
}

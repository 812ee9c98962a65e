/*
 * Runs ASM's data-flow analysis with frames that report each instruction to the verifier just
 * before executing it. The verifier is both the analyzer's interpreter and the receiver of those
 * reports, so it holds the current instruction while it interprets values.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.Interpreter;

/**
 * Analyzer that tells the verifier which instruction it is executing.
 */
class FrameAnalyzer extends Analyzer<BasicValue> {
    private final FrameVerifier verifier;

    FrameAnalyzer(FrameVerifier verifier) {
        super(verifier);
        this.verifier = verifier;
    }

    /**
     * Both frame factories are overridden so every frame the analyzer creates, initial or copied,
     * is a TrackingFrame.
     */
    @Override
    protected Frame<BasicValue> newFrame(int numLocals, int numStack) {
        return new TrackingFrame(numLocals, numStack);
    }

    @Override
    protected Frame<BasicValue> newFrame(Frame<? extends BasicValue> frame) {
        return new TrackingFrame(frame);
    }

    private class TrackingFrame extends Frame<BasicValue> {
        TrackingFrame(int numLocals, int numStack) {
            super(numLocals, numStack);
        }

        TrackingFrame(Frame<? extends BasicValue> frame) {
            super(frame);
        }

        @Override
        public void execute(AbstractInsnNode insn, Interpreter<BasicValue> interpreter) throws AnalyzerException {
            // Set before executing, because the interpreter calls made inside execute are the ones
            // that see the current instruction.
            verifier.setCurrentNode(insn);
            super.execute(insn, interpreter);
        }
    }
}

/*
 * Checks that each MethodCorruptor corruption type makes the sample class's good method fail
 * FrameVerifier. The corruptor is placed between the class visitor and the writer for good only,
 * and bad is written unchanged but never verified.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.analysis.AnalyzerException;

class MethodCorruptorTest {

    /** Wraps the method "good" of the sample class in a corruptor. */
    private static byte[] corrupted(final MethodCorruptor.CorruptionType type) {
        // The wrapping visitor passes everything through to the writer and swaps in a corruptor
        // only for the method named "good".
        return FrameVerifierTest.sampleClass(cw -> new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, sig, exceptions);
                return name.equals("good") ? new MethodCorruptor(name, type, mv, null, null) : mv;
            }
        });
    }

    @Test
    void corruptedMethodFailsVerification() {
        for (MethodCorruptor.CorruptionType type : MethodCorruptor.CorruptionType.values()) {
            byte[] bytes = corrupted(type);
            // Each type's name is the failure message, so a type that still passes verification is
            // named in the report.
            assertThrows(AnalyzerException.class, () -> FrameVerifierTest.verify(bytes, "good"), type.name());
        }
    }
}

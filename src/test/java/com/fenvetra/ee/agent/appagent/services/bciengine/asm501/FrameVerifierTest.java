/*
 * Builds a tiny class with ASM that holds one well-typed method and one ill-typed method, and
 * checks that FrameVerifier accepts the first and throws AnalyzerException for the second. verify
 * registers a single method in a MethodRuleIndex, so a call for good does not trip over bad in the
 * same bytes. The static block sets up a configuration and a ClassInfoFactory before any verifier
 * runs. MethodCorruptorTest reuses sampleClass and verify.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.analysis.AnalyzerException;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodRuleIndex;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.agent.util.AgentLogger3;
import com.fenvetra.ee.util.javaspecific.scheduler.SchedulerServiceImpl;

class FrameVerifierTest {

    /** A logger that drops everything. */
    static final AgentLogger3 LOG = BciEngineServiceTest.quietLog();

    static {
        // the verifier takes the engine's class metadata factory when it is first used
        if (ClassInfoFactory.getInstance() == null) {
            // This runs only when no factory exists yet, so one made earlier in the same JVM is
            // reused. The configuration delegate is set before the factory is created, and the
            // same scheduler is passed for both constructor arguments.
            SchedulerServiceImpl scheduler = new SchedulerServiceImpl();
            ConfigurationHolder.setDelegate(new AgentConfiguration(scheduler, scheduler));
            ClassInfoFactory.getInstance(
                    BciEngineServiceTest.proxy(InstrumentationService.class, new HashMap<String, Object>()));
        }
    }

    /**
     * A class with "good()I" returning 1 and "bad()I" returning null; the class visitor
     * given wraps the writer.
     */
    static byte[] sampleClass(java.util.function.Function<ClassVisitor, ClassVisitor> wrapper) {
        // COMPUTE_MAXS makes the writer fill in max stack and locals, so the visitMaxs(0, 0) calls
        // below are placeholders. Stack map frames are not computed.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        ClassVisitor cv = wrapper.apply(cw);
        // A class file of version 1.6 may omit stack map frames, so the writer needs none.
        cv.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, "sample/Sample", null, "java/lang/Object", null);
        MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "good", "()I", null, null);
        mv.visitCode();
        mv.visitInsn(Opcodes.ICONST_1);
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "bad", "()I", null, null);
        mv.visitCode();
        // A null reference is returned where the descriptor promises an int. ASM writes this
        // without complaint, but a data-flow type analysis rejects it.
        mv.visitInsn(Opcodes.ACONST_NULL);
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        cv.visitEnd();
        return cw.toByteArray();
    }

    static void verify(byte[] bytes, String method) throws AnalyzerException {
        MethodRuleIndex index = new MethodRuleIndex();
        // The index key joins the method name and descriptor, for example "good()I".
        index.addMethod("sample/Sample", method + "()I");
        new FrameVerifier(bytes, FrameVerifierTest.class.getClassLoader(), LOG).verifyMethods(index, false);
    }

    @Test
    void correctMethodPassesAndBrokenOneIsRejected() throws AnalyzerException {
        byte[] bytes = sampleClass(cv -> cv);

        verify(bytes, "good");
        // The same bytes, which hold both methods, serve both calls. Only the method named is
        // checked.
        assertThrows(AnalyzerException.class, () -> verify(bytes, "bad"));
    }
}

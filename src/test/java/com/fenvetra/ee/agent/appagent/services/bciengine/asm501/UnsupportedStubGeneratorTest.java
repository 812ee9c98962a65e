/*
 * Checks that UnsupportedStubGenerator, obtained from BciEngineFactory for Partial and the
 * ITestInjected template, adds the template method Partial lacks. The added method is a stub that
 * throws UnsupportedOperationException, and the method Partial already has is kept. PartialLoader
 * answers the generator's resource request with a rewritten copy of Partial's class file. The
 * generated bytes are parsed into a ClassNode and inspected.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.templates.ITestInjected;

class UnsupportedStubGeneratorTest {

    /** Has one of the two methods of ITestInjected. */
    public static class Partial {
        public int getIntValue() {
            return 7;
        }
    }

    /**
     * Serves the class file of Partial under its class name (the resource suffix the generator
     * appends is a hidden string, now empty), as a Java 5 class file: for newer ones the writer computes
     * frames and fails on the stub's constructor call, whose name is a hidden string too.
     */
    static class PartialLoader extends ClassLoader {
        PartialLoader() {
            super(UnsupportedStubGeneratorTest.class.getClassLoader());
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            // Any other resource name gets null, so only Partial's bytes are ever served.
            if (!name.equals(Partial.class.getName())) {
                return null;
            }
            try {
                // A writer with no compute flags keeps the max values as they were read.
                // SKIP_FRAMES drops the stack map frames, which a Java 5 class file does not use.
                ClassWriter cw = new ClassWriter(0);
                new ClassReader(BciEngineServiceTest.classFile(Partial.class)).accept(new ClassVisitor(Opcodes.ASM9, cw) {
                    @Override
                    public void visit(int version, int access, String name, String sig, String superName, String[] ifs) {
                        // Only the version is rewritten; every other header field passes through
                        // unchanged.
                        super.visit(Opcodes.V1_5, access, name, sig, superName, ifs);
                    }
                }, ClassReader.SKIP_FRAMES);
                return new ByteArrayInputStream(cw.toByteArray());
            } catch (IOException e) {
                // getResourceAsStream cannot throw a checked exception, so the read failure is
                // wrapped.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns the first method with this name, or null when there is none; assertNotNull guards
     * against that case below.
     */
    private static MethodNode method(ClassNode cn, String name) {
        for (MethodNode mn : cn.methods) {
            if (mn.name.equals(name)) {
                return mn;
            }
        }
        return null;
    }

    @Test
    void missingMethodOfTheTemplateInterfaceGetsAStubThatThrows() {
        // The test relies on the factory returning an UnsupportedStubGenerator for this class and
        // interface pair.
        UnsupportedStubGenerator generator = (UnsupportedStubGenerator) BciEngineFactory.createServiceSpec(
                Partial.class.getName(), ITestInjected.class);
        ClassNode cn = new ClassNode();
        new ClassReader(generator.loadBytes(new PartialLoader())).accept(cn, 0);

        MethodNode stub = method(cn, "getStringValue");
        assertNotNull(stub);
        // For a method that takes nothing and returns String, the descriptor is
        // "()Ljava/lang/String;".
        assertEquals(Type.getMethodDescriptor(Type.getType(String.class)), stub.desc);
        // The flags must be exactly ACC_PUBLIC, with nothing such as abstract or synthetic added.
        assertEquals(Opcodes.ACC_PUBLIC, stub.access);
        // The stub must start by creating the exception type and end with ATHROW. The instructions
        // between them are not checked.
        TypeInsnNode created = (TypeInsnNode) stub.instructions.getFirst();
        assertEquals(Type.getInternalName(UnsupportedOperationException.class), created.desc);
        assertEquals(Opcodes.ATHROW, stub.instructions.getLast().getOpcode());

        MethodNode kept = method(cn, "getIntValue");
        // The class was read with flags 0, so the count also includes label and line number nodes.
        assertTrue(kept.instructions.size() > 2, "the existing method keeps its code");
    }
}

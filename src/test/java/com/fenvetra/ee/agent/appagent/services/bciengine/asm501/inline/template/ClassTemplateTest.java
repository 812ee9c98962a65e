package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.InstrumentedMethod;

class ClassTemplateTest {

    /** Public, so that the target's copy in another class loader reaches it. */
    public static class Recorder {
        public static final List<String> EVENTS = new ArrayList<String>();
    }

    public static class Template {
        @TemplateAnnotation(TemplateMethod.MethodType.methodEntry)
        public static void onEnter() {
            Recorder.EVENTS.add("enter");
        }

        @TemplateAnnotation(TemplateMethod.MethodType.normalMethodExit)
        public static Object onExit() {
            Recorder.EVENTS.add("exit");
            return null;
        }
    }

    public static class Target {
        public int work(int x) {
            Recorder.EVENTS.add("work");
            return x + 1;
        }
    }

    /** The instrumented method as the template code sees it. */
    private static final InlineContext CONTEXT = new InlineContext() {
        public boolean isInlinable() {
            return true;
        }

        public int getReceiverIndex() {
            return -1;
        }

        public int getResultIndex() {
            return -1;
        }

        public int getExceptionIndex() {
            return -1;
        }

        public int getAccess() {
            return Opcodes.ACC_PUBLIC;
        }

        public Type[] getArgTypes() {
            return new Type[] {Type.INT_TYPE};
        }

        public Object getContextValue(int index, String name, TemplateMethod.MethodType methodType, Type type) {
            return null;
        }

        public InstrumentedMethod getMethodAdapter() {
            return null;
        }
    };

    private static byte[] bytesOf(Class<?> c) throws Exception {
        InputStream in = c.getResourceAsStream("/" + Type.getInternalName(c) + ".class");
        try {
            ClassWriter cw = new ClassWriter(0);
            new ClassReader(in).accept(cw, 0);
            return cw.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Puts the template's entry code at the start of Target.work and its exit code before the return. */
    private static byte[] instrumentTarget(final ClassTemplate template) throws Exception {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        new ClassReader(bytesOf(Target.class)).accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, sig, exceptions);
                if (!name.equals("work")) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        template.applyMethodEntry(CONTEXT).accept(mv);
                    }

                    @Override
                    public void visitInsn(int opcode) {
                        if (opcode == Opcodes.IRETURN) {
                            template.applyMethodExit(CONTEXT, opcode).accept(mv);
                        }
                        super.visitInsn(opcode);
                    }
                };
            }
        }, ClassReader.SKIP_FRAMES);
        return cw.toByteArray();
    }

    @Test
    void entryAndExitCodeOfTheTemplateRunInsideTheTargetMethod() throws Exception {
        ClassNode node = new ClassNode();
        new ClassReader(bytesOf(Template.class)).accept(node, ClassReader.SKIP_FRAMES);
        final byte[] instrumented = instrumentTarget(new ClassTemplate(node, null).clone());

        Class<?> target = new ClassLoader(ClassTemplateTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals(Target.class.getName())) {
                    return defineClass(name, instrumented, 0, instrumented.length);
                }
                return super.loadClass(name, resolve);
            }
        }.loadClass(Target.class.getName());
        Object result = target.getMethod("work", int.class).invoke(target.getConstructor().newInstance(), 41);

        assertEquals(42, result);
        assertEquals(Arrays.asList("enter", "work", "exit"), Recorder.EVENTS);
    }
}

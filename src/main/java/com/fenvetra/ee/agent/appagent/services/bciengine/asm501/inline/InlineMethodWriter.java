/*
 * Builds the instrumented copy of a method as ASM events pass through it. weave binds a template
 * adapter, sets up this writer over a fresh MethodNode, replays the old method through it and
 * swaps the result into the class. visitCode adds slots and entry advice, visitInsn adds exit
 * advice before each return, and visitMaxs appends a catch-all handler that runs exit advice and
 * rethrows.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.AsmBciTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.FrameInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.InstrumentedMethod;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template.InlineInterceptorTemplate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.util.AgentLogger3;

/**
 * Writes a method with the code of an inline adapter: its locals and entry code at the start, its exit
 * code before each return and, in a handler around the whole body, before the exception is rethrown.
 */
public class InlineMethodWriter extends InstrumentedMethod {
    private final InlineMethodAdapter adapter;
    private final int access;
    private final String desc;
    /**
     * Next unused local slot; starts at firstFreeLocal and rises by each new local's size.
     */
    private int nextLocal;
    private int parameterArrayLocal;
    private int returnValueLocal;
    private int throwableLocal;
    /**
     * Placed after the entry code, so the catch-all range starts there and entry advice is not
     * covered.
     */
    private final Label start = new Label();

    public InlineMethodWriter(int access, String desc, int firstFreeLocal, MethodVisitor mv, InlineMethodAdapter adapter) {
        super(mv);
        this.access = access;
        this.desc = desc;
        this.nextLocal = firstFreeLocal;
        this.adapter = adapter;
    }

    /**
     * Rewrites the method of the class with the inline interceptor the rule names.
     *
     * @return the rewritten method, which has taken the place of the given one in the class
     */
    public static MethodNode weave(ClassNode cn, MethodNode mn, InstrumentationRule rule, final ClassLoader loader,
                                   int id, AgentLogger3 logger) {
        InlineInterceptorTemplate adapter = new InlineInterceptorTemplate(rule.getInterceptorClass().getName(), rule,
                loader) {
        };
        adapter.bindInterceptor(rule, new InlineBinding(id, id));
        MethodNode woven = new MethodNode(Opcodes.ASM9, mn.access, mn.name, mn.desc, mn.signature,
                mn.exceptions.toArray(new String[mn.exceptions.size()]));
        // Added locals start at the old maxLocals; with 3 the parameter array, return value and
        // throwable get slots 3, 4 and 5.
        InlineMethodWriter writer = new InlineMethodWriter(mn.access, mn.desc, mn.maxLocals, woven, adapter);
        // Must come before accept below, because visitCode already asks the adapter for frame info
        // and advice.
        adapter.instrumentMethod(cn.name, mn.name, mn.desc, mn.access, writer, new TransformationContext() {
            public ClassLoader getScope() {
                return loader;
            }
        }, logger);
        mn.accept(writer);
        // mn must be in cn.methods, otherwise indexOf gives -1 and set throws
        // IndexOutOfBoundsException.
        cn.methods.set(cn.methods.indexOf(mn), woven);
        return woven;
    }

    /**
     * With nextLocal 5 a long gets 5 and moves it to 7; a size-0 type gets 5 and moves nothing.
     */
    public int newLocal(Type type) {
        int local = nextLocal;
        nextLocal += type.getSize();
        return local;
    }

    public int getParameterArrayLocal() {
        return parameterArrayLocal;
    }

    public int getReturnValueLocal() {
        return returnValueLocal;
    }

    public int getThrowableLocal() {
        return throwableLocal;
    }

    @Override
    public void visitCode() {
        super.visitCode();
        Type objectType = Type.getType(Object.class);
        Type[] args = Type.getArgumentTypes(desc);
        // The three Object slots are taken first and in this order, before any adapter local.
        parameterArrayLocal = newLocal(objectType);
        returnValueLocal = newLocal(objectType);
        throwableLocal = newLocal(objectType);
        AsmBciTransformer.argumentArray(args, (access & Opcodes.ACC_STATIC) != 0, parameterArrayLocal).accept(mv);

        // Each local of nonzero size gets a slot, has its initial value pushed and is stored with
        // its type's store opcode, such as ASTORE or LSTORE; a size-0 local gets -1 and no code.
        // Slots reach remapLocals in getFrameInfo order.
        FrameInfo[] frame = adapter.getFrameInfo();
        int[] locals = new int[frame.length];
        for (int i = 0; i < frame.length; i++) {
            Type type = frame[i].getType();
            locals[i] = -1;
            if (type.getSize() > 0) {
                locals[i] = newLocal(type);
                frame[i].load(mv);
                mv.visitVarInsn(type.getOpcode(Opcodes.ISTORE), locals[i]);
            }
        }
        adapter.remapLocals(locals);
        // Entry advice runs after the locals are set, so it can read them.
        InlineAdvice enter = adapter.getEnterAdvice();
        if (enter != null) {
            enter.accept(mv);
        }
        mv.visitLabel(start);
    }

    @Override
    public void visitInsn(int opcode) {
        // IRETURN through RETURN are the six return opcodes, each preceded by the return value
        // code and exit advice; ATHROW falls outside this range and is caught by the handler.
        if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
            AsmBciTransformer.returnValue(opcode, Type.getReturnType(desc), returnValueLocal).accept(mv);
            InlineAdvice exit = adapter.getExitAdvice(opcode);
            if (exit != null) {
                exit.accept(mv);
            }
        }
        super.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // visitMaxs comes after the last instruction, so end and the handler sit after the body;
        // the handler stores the exception, runs the ATHROW exit advice, reloads it and rethrows.
        Label end = new Label();
        Label handler = new Label();
        mv.visitLabel(end);
        mv.visitLabel(handler);
        mv.visitVarInsn(Opcodes.ASTORE, throwableLocal);
        InlineAdvice exit = adapter.getExitAdvice(Opcodes.ATHROW);
        if (exit != null) {
            exit.accept(mv);
        }
        mv.visitVarInsn(Opcodes.ALOAD, throwableLocal);
        mv.visitInsn(Opcodes.ATHROW);
        if (adapter instanceof InlineInterceptorTemplate) {
            ((InlineInterceptorTemplate) adapter).invokeEnterHooks();
            ((InlineInterceptorTemplate) adapter).invokeExitHooks();
        }
        // A null type catches everything thrown between start and end, the original body with its
        // added exit code.
        mv.visitTryCatchBlock(start, end, handler, null);
        // maxLocals is raised to nextLocal so the added slots fit.
        super.visitMaxs(maxStack, Math.max(maxLocals, nextLocal));
    }
}

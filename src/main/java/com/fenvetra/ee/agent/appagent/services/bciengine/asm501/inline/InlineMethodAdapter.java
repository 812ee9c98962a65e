/*
 * Holds the target method's owner, name, descriptor, access flags, writer and logger, recorded by
 * instrumentMethod, and answers slot and type questions from them, mostly by delegating to the
 * writer. Subclasses provide the entry and exit advice and the extra locals.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.FrameInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.InstrumentedMethod;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.util.AgentLogger3;

/**
 * Supplies the code an instrumented method gets at its entry and before it is left.
 * The engine calls instrumentMethod for each method the rule selects, then asks for the
 * locals it needs (getFrameInfo/remapLocals) and the advice.
 */
public abstract class InlineMethodAdapter {
    protected InstrumentationRule interceptorSpec;
    protected InlineBinding interceptorBinding;
    protected String targetClassName;
    protected String targetMethodName;
    protected String targetMethodDescriptor;
    protected int methodAccess;
    /**
     * The writer whose slots getThrowableLocal, getReturnValueLocal and getReceiverIndex report.
     */
    protected InstrumentedMethod methodGenerator;
    protected AgentLogger3 logger;

    protected InlineMethodAdapter(InstrumentationRule rule) {
    }

    /**
     * Binds the interceptor registered for the method; without it the advice falls back to nothing.
     */
    public void bindInterceptor(InstrumentationRule spec, InlineBinding binding) {
        this.interceptorSpec = spec;
        this.interceptorBinding = binding;
    }

    /**
     * Must run before any getter below that reads the writer or descriptor, since until then those
     * fields are null.
     */
    public void instrumentMethod(String owner, String name, String desc, int access, InstrumentedMethod method,
                                 TransformationContext context, AgentLogger3 logger) {
        this.targetClassName = owner;
        this.targetMethodName = name;
        this.targetMethodDescriptor = desc;
        this.methodAccess = access;
        this.methodGenerator = method;
        this.logger = logger;
    }

    protected abstract InlineAdvice getEnterAdvice();

    protected abstract InlineAdvice getExitAdvice(int opcode);

    public abstract FrameInfo[] getFrameInfo();

    public abstract void remapLocals(int[] locals);

    public int getThrowableLocal() {
        return methodGenerator.getThrowableLocal();
    }

    public int getReturnValueLocal() {
        return methodGenerator.getReturnValueLocal();
    }

    public boolean isInlinable() {
        // False when the abstract or native flag is set, the two cases of a method with no
        // bytecode body.
        return (methodAccess & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0;
    }

    /**
     * Gives the writer's parameter array slot; the result and exception indexes below are likewise
     * the writer's return value and throwable slots.
     */
    public int getReceiverIndex() {
        return methodGenerator.getParameterArrayLocal();
    }

    public int getResultIndex() {
        return getReturnValueLocal();
    }

    public int getExceptionIndex() {
        return getThrowableLocal();
    }

    public int getAccess() {
        return methodAccess;
    }

    public Type[] getArgTypes() {
        // Parsed anew on each call: (ILjava/lang/String;)V gives int and String.
        return Type.getArgumentTypes(targetMethodDescriptor);
    }

    public InstrumentedMethod getMethodAdapter() {
        return methodGenerator;
    }
}

/*
 * Instruments a target method inline in one of two modes. When the registry approves the target
 * for the current scope, instrumentMethod parses the bytecode of the class named by className into
 * a ClassTemplate, shared through TemplateCache. It keeps a clone of that template and sets
 * instrumenting, and from then on the advice, frame, local-remapping and hook methods all delegate
 * to that template. When instrumentMethod does not return in that mode, it resolves an
 * IInlineInterceptor, registers it with InlineInterceptorDelegator, and builds enter and exit
 * advice as instruction lists ending in a static call on the delegator. The instrumenting flag and
 * cachedData are read by every later call, so instrumentMethod must run before any advice is
 * requested.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InlineInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.InlineElement;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.InlineAdvice;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.InlineMethodAdapter;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.FrameInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.InstrumentedMethod;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.TemplateInsn;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;
import com.fenvetra.ee.agent.util.JarResourceLoader;
import com.fenvetra.ee.agent.util.AgentLogger3;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class InlineInterceptorTemplate extends InlineMethodAdapter implements InlineContext {
    /**
     * Internal (slash-separated) name of InlineInterceptorDelegator, the form a method instruction
     * needs for its owner.
     */
    private static final String delegatorClassName;
    private static final String enterDescriptor;
    private static final String exitDescriptor;
    private final String className;
    /**
     * Per-instance clone of the cached template; stays null when the template class could not be
     * read, which makes every template-mode method produce nothing.
     */
    private ClassTemplate cachedData;
    /**
     * True only in template mode; chooses between template-driven output and delegator-call
     * advice.
     */
    protected boolean instrumenting;
    private IInlineInterceptor interceptor;
    /**
     * Optional loader for the interceptor lookup; null means this class's own loader is used.
     */
    private ClassLoader loader;
    /**
     * Index 0 is appended to the resource path of the template class; indexes 2 and 1 name the
     * delegator's enter and exit methods.
     */
    private static final String[] lookupNames = new String[]{"".intern(), "".intern(), "".intern()};

    static {
        delegatorClassName = InlineInterceptorDelegator.class.getName().replace('.', '/');
        // Seven arguments: method id, interceptor id, receiver, class name, method name, parameter
        // array and one extra Object. buildEnterAdvice must push exactly this sequence.
        enterDescriptor = Type.getMethodDescriptor(Type.VOID_TYPE,
                new Type[]{Type.INT_TYPE, Type.INT_TYPE, Type.getType(Object.class), Type.getType(String.class),
                Type.getType(String.class), Type.getType(Object[].class), Type.getType(Object.class)});
        // Nine arguments: the enter arguments up to the parameter array, then Throwable, return
        // value and one extra Object, matching the pushes in buildExitAdvice.
        exitDescriptor = Type.getMethodDescriptor(Type.VOID_TYPE,
                new Type[]{Type.INT_TYPE, Type.INT_TYPE, Type.getType(Object.class), Type.getType(String.class),
                Type.getType(String.class), Type.getType(Object[].class), Type.getType(Throwable.class),
                Type.getType(Object.class), Type.getType(Object.class)});
    }

    protected InlineInterceptorTemplate(String className, InstrumentationRule rule) {
        this(className, rule, null);
    }

    protected InlineInterceptorTemplate(String className, InstrumentationRule rule, ClassLoader loader) {
        super(rule);
        this.className = className;
        this.loader = loader;
    }

    @Override
    public void instrumentMethod(String owner, String name, String desc, int access, InstrumentedMethod method, TransformationContext context, AgentLogger3 agentLogger) {
        super.instrumentMethod(owner, name, desc, access, method, context, agentLogger);
        // In template mode the template is prepared before instrumenting is set, so the flag is
        // never true while cachedData is still being loaded.
        if (this.shouldInstrument(context)) {
            this.prepareCachedData();
            this.instrumenting = true;
            if (AgentFlags.setting63 == 0) {
                return;
            }
        }

        // Delegator mode: instrumenting is cleared so the advice getters build delegator calls
        // instead of consulting the template.
        this.resolveInterceptor();
        this.instrumenting = false;
    }

    protected boolean shouldInstrument(TransformationContext context) {
        return InterceptorRegistry.getInstance().shouldInstrumentClass(this.targetClassName, this.targetMethodName, this.targetMethodDescriptor, context.getScope());
    }

    private void prepareCachedData() {
        // A cache hit skips reading and parsing the class; on a miss the parsed template is
        // offered with putIfAbsent, and if another caller stored one first that instance is used,
        // so each class name maps to a single cached template.
        TemplateCache cache = TemplateCache.currentTime();
        ClassTemplate template = cache.createTemplate(this.className);
        if (template == null) {
            ClassNode node = this.readClassNode();
            if (node != null) {
                template = new ClassTemplate(node, this.logger);
                ClassTemplate existing = cache.putIfAbsent(template, template);
                if (existing != null) {
                    template = existing;
                }
            }
        }

        if (template != null) {
            // Works on the result of clone() rather than on the shared cached instance; a failed
            // read leaves cachedData unchanged.
            this.cachedData = template.clone();
        }

    }

    private void resolveInterceptor() {
        ClassLoader classLoader = this.loader != null?this.loader:this.getClass().getClassLoader();
        this.interceptor = InterceptorRegistry.getInstance().getInterceptor(this.className, classLoader);
        if(this.interceptorSpec != null) {
            // The interceptor is registered under the binding's interceptor id, the same id the
            // built advice pushes as its second constant, so the delegator call can find it.
            InlineInterceptorDelegator.registerInterceptor(this.interceptorBinding.getInterceptorId(), this.interceptor);
        }

    }

    private ClassNode readClassNode() {
        ClassNode node;

        try {
            ClassLoader classLoader = this.getClass().getClassLoader();
            String resourceName = this.className.replace('.', '/') + lookupNames[0];
            // without a class loader the class lives on the boot class path
            InputStream stream = classLoader != null?classLoader.getResourceAsStream(resourceName):openClassResource(resourceName);
            ClassReader reader = new ClassReader(stream);
            node = new ClassNode();
            // Flag 4 is ClassReader.SKIP_FRAMES, so stack map frames are not read into the node.
            reader.accept(node, 4);
        } catch (Throwable e) {
            // Any Throwable while locating or parsing is logged and turned into a null node, which
            // leaves template mode without a template.
            this.logger.logError(e);
            node = null;
        }

        return node;
    }

    private static InputStream openClassResource(String resourceName) {
        InputStream stream = null;
        // With no boot class path library list, no stream is returned.
        List libraries = AgentEntryPoint.getLibrariesAddedToBootClassPath();
        if(libraries != null) {
            stream = JarResourceLoader.findResource(resourceName, libraries, null);
        }

        return stream;
    }

    @Override
    protected InlineAdvice getEnterAdvice() {
        if(this.instrumenting) {
            // Template mode yields null advice when no template was loaded; delegator mode yields
            // null when no interceptor spec is bound.
            return this.cachedData != null?this.cachedData.applyMethodEntry(this):null;
        } else {
            return this.interceptorSpec != null?this.buildEnterAdvice():null;
        }
    }

    @Override
    protected InlineAdvice getExitAdvice(int opcode) {
        if(this.instrumenting) {
            return this.cachedData != null?this.cachedData.applyMethodExit(this, opcode):null;
        } else {
            return this.interceptorSpec != null?this.buildExitAdvice(opcode):null;
        }
    }

    @Override
    public FrameInfo[] getFrameInfo() {
        // Outside template mode, or without a template, an empty array is returned rather than
        // null.
        return this.instrumenting && this.cachedData != null?this.cachedData.createLoaders(this):new FrameInfo[0];
    }

    @Override
    public void remapLocals(int[] locals) {
        if (this.instrumenting && this.cachedData != null) {
            this.cachedData.remapLocals(locals);
        }

    }

    public void invokeEnterHooks() {
        int flag = AgentFlags.setting63;
        if(this.instrumenting && this.cachedData != null) {
            // Each element the template returns is applied to the method generator in array order;
            // a null array emits nothing.
            InlineElement[] elements = this.cachedData.getTryCatchBlocks(this);
            if(elements != null) {
                InlineElement[] items = elements;
                int length = elements.length;
                int index = 0;

                while(index < length) {
                    InlineElement element = items[index];
                    element.apply(this.methodGenerator);
                    ++index;
                    if(flag != 0) {
                        break;
                    }
                }
            }
        }

    }

    public void invokeExitHooks() {
        int flag = AgentFlags.setting63;
        if(this.instrumenting && this.cachedData != null) {
            // Same pattern as invokeEnterHooks, using the template's second element list.
            InlineElement[] elements = this.cachedData.getLocalVariableRanges(this);
            if(elements != null) {
                InlineElement[] items = elements;
                int length = elements.length;
                int index = 0;

                while(index < length) {
                    InlineElement element = items[index];
                    element.apply(this.methodGenerator);
                    ++index;
                    if(flag != 0) {
                        break;
                    }
                }
            }
        }

    }

    /**
     * False by default, so the parameter-array slot receives null unless a subclass overrides
     * this.
     */
    public boolean wantsEnterContext() {
        return false;
    }

    public boolean wantsExceptionContext() {
        return true;
    }

    public boolean wantsReturnContext() {
        return true;
    }

    /**
     * Default supplies no context values to the template; subclasses override to provide them.
     */
    public Object getContextValue(int index, String name, TemplateMethod.MethodType methodType, Type type) {
        return null;
    }

    private InlineAdvice buildEnterAdvice() {
        int flag = AgentFlags.setting63;
        ArrayList insns = new ArrayList();
        insns.add(TemplateInsn.constant(Integer.valueOf(this.interceptorBinding.getMethodId())));
        insns.add(TemplateInsn.constant(Integer.valueOf(this.interceptorBinding.getInterceptorId())));
        // static methods have no receiver, so null is passed instead of 'this'
        if((this.methodAccess & 8) > 0) {
            insns.add(TemplateInsn.insn(1));
            if(flag != 0) {
                insns.add(TemplateInsn.varInsn(25, Integer.valueOf(0)));
            }
        } else {
            // Opcode 25 is ALOAD; local 0 holds the receiver in an instance method.
            insns.add(TemplateInsn.varInsn(25, Integer.valueOf(0)));
        }

        insns.add(TemplateInsn.constant(this.targetClassName));
        insns.add(TemplateInsn.constant(this.targetMethodName));
        if(this.wantsEnterContext()) {
            // Loads the array the generator keeps in its parameter-array local.
            insns.add(TemplateInsn.varInsn(25, Integer.valueOf(this.methodGenerator.getParameterArrayLocal())));
            if(flag != 0) {
                insns.add(TemplateInsn.insn(1));
            }
        } else {
            insns.add(TemplateInsn.insn(1));
        }

        // Exactly one Object-compatible value must be pushed here, or the stack no longer matches
        // the descriptor's final parameter.
        this.pushExtraArguments(insns);
        // Opcode 184 is INVOKESTATIC; the call consumes every value pushed above.
        insns.add(TemplateInsn.methodInsn(184, delegatorClassName, lookupNames[2], enterDescriptor));
        TemplateInsn[] array = (TemplateInsn[])insns.toArray(new TemplateInsn[insns.size()]);
        return new InlineAdvice(array, null, this);
    }

    private InlineAdvice buildExitAdvice(int opcode) {
        int flag = AgentFlags.setting63;
        ArrayList insns = new ArrayList();
        insns.add(TemplateInsn.constant(Integer.valueOf(this.interceptorBinding.getMethodId())));
        insns.add(TemplateInsn.constant(Integer.valueOf(this.interceptorBinding.getInterceptorId())));
        // static methods have no receiver, so null is passed instead of 'this'
        if((this.methodAccess & 8) > 0) {
            insns.add(TemplateInsn.insn(1));
            if(flag != 0) {
                insns.add(TemplateInsn.varInsn(25, Integer.valueOf(0)));
            }
        } else {
            insns.add(TemplateInsn.varInsn(25, Integer.valueOf(0)));
        }

        insns.add(TemplateInsn.constant(this.targetClassName));
        insns.add(TemplateInsn.constant(this.targetMethodName));
        if(this.wantsEnterContext()) {
            insns.add(TemplateInsn.varInsn(25, Integer.valueOf(this.methodGenerator.getParameterArrayLocal())));
            if(flag != 0) {
                insns.add(TemplateInsn.insn(1));
            }
        } else {
            insns.add(TemplateInsn.insn(1));
        }

        // 191 is ATHROW: the method is left by an exception
        if(opcode == 191 && this.wantsExceptionContext()) {
            insns.add(TemplateInsn.varInsn(25, Integer.valueOf(this.getThrowableLocal())));
            if(flag != 0) {
                insns.add(TemplateInsn.insn(1));
            }
        } else {
            insns.add(TemplateInsn.insn(1));
        }

        // On an ATHROW exit there is no return value, so null fills that slot. For example, opcode
        // 176 (ARETURN) with the default wantsReturnContext loads the return-value local here and
        // null in the throwable slot.
        if(opcode != 191 && this.wantsReturnContext()) {
            insns.add(TemplateInsn.varInsn(25, Integer.valueOf(this.getReturnValueLocal())));
            if(flag != 0) {
                insns.add(TemplateInsn.insn(1));
            }
        } else {
            insns.add(TemplateInsn.insn(1));
        }

        this.pushExtraArguments(insns);
        insns.add(TemplateInsn.methodInsn(184, delegatorClassName, lookupNames[1], exitDescriptor));
        TemplateInsn[] array = (TemplateInsn[])insns.toArray(new TemplateInsn[insns.size()]);
        return new InlineAdvice(array, null, this);
    }

    /**
     * Default extra argument is ACONST_NULL; overrides must keep to exactly one pushed value.
     */
    protected void pushExtraArguments(List<TemplateInsn> insns) {
        insns.add(TemplateInsn.insn(1));
    }

    public boolean isTransformable() {
        return true;
    }

    public boolean acceptsDescriptor(String descriptor) {
        return true;
    }
}

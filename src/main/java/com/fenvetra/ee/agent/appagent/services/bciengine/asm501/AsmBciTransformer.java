/*
 * Rewrites class bytes so that the methods chosen by the manager's rules call delegators on the
 * boot side at their begin, before each return and when an exception leaves them. transform
 * filters out classes, picks rules by class in select, reads the class into a tree and, for each
 * method, either weaves an inline interceptor or collects the method's rules for rewrite. rewrite
 * inserts the begin code, end code before each return, and a catch-all handler that runs the end
 * code and rethrows. Plain interceptors use a delegator kept in a synthetic static field; fast
 * ones use the shared fast delegator. Frames are recomputed by MetadataClassWriter, and the result
 * is verified and reported.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodRuleIndex;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.InlineMethodWriter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InvocationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ReentryException;
import org.apache.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Rewrites the methods that the engine's rules select so that they call the boot-side delegators
 * at their begin and at their normal and exceptional end.
 */
public class AsmBciTransformer extends BciTransformer implements Opcodes {

    private static final Logger logger = Logger.getLogger(AsmBciTransformer.class);
    private static final String BOOT = Type.getInternalName(BaseMethodInterceptorDelegatorBoot.class);
    /**
     * Both delegator kinds are reached by a call to this class, so its internal name ends up in
     * the constant pool of any class that rewrite changed; rewritten searches raw bytes for it.
     */
    private static final byte[] BOOT_MARKER = BOOT.getBytes();
    private static final String MEE = Type.getInternalName(MethodExecutionEnvironment.class);
    private static final String MID = Type.getInternalName(IMethodInterceptorDelegator.class);
    private static final String FID = Type.getInternalName(IFastMethodInterceptorDelegator.class);
    private static final String OBJ = "Ljava/lang/Object;";
    private static final String STR = "Ljava/lang/String;";
    /**
     * Fast begin arguments: fast interceptor id, probe id, receiver, class name, method name,
     * argument array; the returned object is that rule's payload.
     */
    private static final String FAST_BEGIN = "(IILjava/lang/Object;" + STR + STR + "[Ljava/lang/Object;)Ljava/lang/Object;";
    /**
     * Fast end adds the boxed return value, the throwable and the payload from begin to the begin
     * arguments.
     */
    private static final String FAST_END = "(IILjava/lang/Object;" + STR + STR + "[Ljava/lang/Object;" + OBJ + "Ljava/lang/Throwable;" + OBJ + ")V";

    /**
     * Prefix of the synthetic static fields that cache a method's delegator; the suffix is the
     * per-class counter, e.g. "$fvd0", "$fvd1".
     */
    private static final String FIELD = "$fvd";
    /**
     * One adapter per plain interceptor class, shared across all classes; putIfAbsent keeps the
     * first id when two threads bind at once.
     */
    private static final java.util.concurrent.ConcurrentHashMap<Class<?>, Integer> adapterIds =
            new java.util.concurrent.ConcurrentHashMap<Class<?>, Integer>();

    private final InstrumentationManager manager;

    public AsmBciTransformer(InstrumentationManager manager, InstrumentationService engine) {
        super(engine);
        this.manager = manager;
    }

    /**
     * Returns null to leave the class unchanged, and that is also the answer on every filtered
     * case and on any failure.
     */
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, byte[] bytes) {
        // the agent's own classes, when a loader of their own has them, are not rewritten
        if (className == null || bytes == null || !manager.isEnabled() || manager.isExcluded(className)
                || (loader != null && loader == AsmBciTransformer.class.getClassLoader() && loader != ClassLoader.getSystemClassLoader())) {
            return null;
        }
        // Hooks are told only about classes being loaded, not about redefinitions.
        if (classBeingRedefined == null) {
            manager.notifyHooks(loader, className, bytes);
        }
        Set<InstrumentationRule> specs = manager.getSpecs();
        if (specs.isEmpty()) {
            return null;
        }
        try {
            InstrumentationRule[] rules = select(loader, className, bytes, specs.toArray(new InstrumentationRule[0]));
            // Bytes that already reference the delegator class are not rewritten again, which
            // stops a redefinition from adding a second set of calls.
            if (rules.length == 0 || rewritten(bytes)) {
                return null;
            }
            ClassNode cn = new ClassNode();
            // Stored frames are skipped since MetadataClassWriter recomputes them all after the
            // rewrite.
            new ClassReader(bytes).accept(cn, ClassReader.SKIP_FRAMES);
            if ((cn.access & ACC_INTERFACE) != 0) {
                return null;
            }
            String dotted = className.replace('/', '.');
            // Non-null only for a redefinition; it also tells rewrite to avoid adding fields.
            Set<String> kept = delegatorFields(classBeingRedefined);
            MethodRuleIndex index = new MethodRuleIndex();
            // Counts changed methods and gives each rewritten method its field suffix; inline
            // weaves also advance it, so suffixes can skip numbers.
            int count = 0;
            // A copy is iterated because weave receives the class node and may change it.
            for (MethodNode mn : new ArrayList<MethodNode>(cn.methods)) {
                // Skips abstract, native and bridge methods, and constructors and static
                // initializers, whose names start with '<'.
                if ((mn.access & (ACC_ABSTRACT | ACC_NATIVE | ACC_BRIDGE)) != 0 || mn.name.charAt(0) == '<') {
                    continue;
                }
                InvocationContext ctx = new InvocationContext(mn.access, (mn.access & ACC_STATIC) != 0, mn.name, mn.desc,
                        mn.signature, mn.exceptions.toArray(new String[0]), annotations(mn.visibleAnnotations));
                List<InstrumentationRule> selected = new ArrayList<InstrumentationRule>();
                for (InstrumentationRule rule : rules) {
                    // An inline interceptor replaces mn with the woven node, so later rules in
                    // this loop see the woven method; other matching rules are gathered for a
                    // single rewrite.
                    if (rule.getFilterConfig().getAnnotationFilter().accepts(ctx)) {
                        if (IInlineInterceptor.class.isAssignableFrom(rule.getInterceptorClass())) {
                            mn = InlineMethodWriter.weave(cn, mn, rule, loader, manager.probeId(rule), engine == null ? null : engine.getLogger());
                            index.addMethod(className, mn.name + mn.desc);
                            count++;
                            continue;
                        }
                        selected.add(rule);
                        rule.fireMethodEvent(mn.name + mn.desc, ctx, manager.probeId(rule));
                    }
                }
                if (!selected.isEmpty()) {
                    // count++ passes the current value, so the first rewritten method with no
                    // prior weave gets field "$fvd0".
                    rewrite(cn, mn, dotted, selected, count++, kept != null);
                    index.addMethod(className, mn.name + mn.desc);
                    // Interceptor bindings are recorded only when a plain interceptor registry is
                    // registered.
                    if (InterceptorClassRegistryBoot.getRegisteredImplementation() != null) {
                        index.addInterceptors(className, mn.name + mn.desc, new InterceptorBinding[]{
                                new InterceptorBinding(selected.toArray(new InstrumentationRule[selected.size()]))});
                    }
                }
            }
            // Restores delegator fields the loaded class has but the new bytes lack, since a
            // redefinition may not drop fields.
            if (kept != null) {
                keepFields(cn, kept);
            }
            // With nothing changed and no fields to restore, the original bytes stay; a
            // redefinition with fields to restore still writes the class.
            if (count == 0 && (kept == null || kept.isEmpty())) {
                return null;
            }
            ClassWriter cw = new MetadataClassWriter(loader);
            // Routes the tree through CorruptingClassVisitor when that class reports entries for
            // this class name; otherwise straight into the writer.
            cn.accept(CorruptingClassVisitor.hasCorruptions(className) ? new CorruptingClassVisitor(className, cw, engine == null ? null : engine.getLogger()) : cw);
            byte[] result = cw.toByteArray();
            if (engine != null && engine.getAgentContext() != null) {
                // The written bytes are verified only when the engine has an agent context.
                new FrameVerifier(result, loader, engine.getLogger()).verifyMethods(index, false);
            }
            // Each rule that passed notifyBefore in select gets notifyAfter, even one that matched
            // no method.
            for (InstrumentationRule rule : rules) {
                rule.notifyAfter(dotted, loader);
            }
            manager.markTransformed(className, loader);
            if (manager.isTraced(className)) {
                manager.log(dotted + " " + count);
            }
            AgentStatistics stats = engine == null ? null : engine.getStatistics();
            if (stats != null) {
                stats.incrementNumClassesTransformed(1);
                stats.incrementNumMethodsTransformed(count);
                stats.defineModifiedClassAndMethods(className, index);
            }
            written(className, loader, result, count);
            return result;
        } catch (Throwable t) {
            logger.warn(className, t);
            return null;
        }
    }

    /**
     * @return true for class bytes this transformer already rewrote: they name the boot-side delegator class. The JVM
     *         hands a redefinition's bytes to the transformers again.
     */
    private static boolean rewritten(byte[] bytes) {
        // Plain search for the marker; with 10 bytes and a 4-byte marker, start positions 0 to 6
        // are tried, and bytes shorter than the marker make last negative and return false.
        byte[] marker = BOOT_MARKER;
        outer:
        for (int i = 0, last = bytes.length - marker.length; i <= last; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (bytes[i + j] != marker[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Two stages: the class filter (null accepts every class), then manager.selectSpecs; rules
     * whose notifyBefore throws ReentryException are dropped.
     */
    private InstrumentationRule[] select(ClassLoader loader, String className, byte[] bytes, InstrumentationRule[] candidates) {
        ClassContext cc = new ClassContext(loader, className);
        List<InstrumentationRule> named = new ArrayList<InstrumentationRule>();
        boolean hierarchy = false;
        for (InstrumentationRule rule : candidates) {
            if (rule.getFilterConfig().getClassFilter() == null || rule.getFilterConfig().getClassFilter().matches(cc)) {
                named.add(rule);
                hierarchy |= rule.getFilterConfig().getMethodFilter() != null;
            }
        }
        if (named.isEmpty()) {
            return new InstrumentationRule[0];
        }
        // The class hierarchy context is built only when some rule that passed has a method
        // filter.
        ClassContext2 cc2 = hierarchy ? new ClassContext2(className.replace('/', '.'), bytes, loader, engine) : null;
        List<InstrumentationRule> result = new ArrayList<InstrumentationRule>();
        for (InstrumentationRule rule : manager.selectSpecs(cc, cc2, null, named.toArray(new InstrumentationRule[0]))) {
            try {
                rule.notifyBefore(className.replace('/', '.'), loader);
                result.add(rule);
            } catch (ReentryException reentered) {
                // the rule is being applied to this class already
            }
        }
        return result.toArray(new InstrumentationRule[result.size()]);
    }

    /**
     * Turns each visible annotation into AnnotationData through AnnotationValueCollector; a method
     * with no visible annotations gives an empty array.
     */
    private static AnnotationData[] annotations(List<AnnotationNode> nodes) {
        if (nodes == null) {
            return new AnnotationData[0];
        }
        List<AnnotationData> result = new ArrayList<AnnotationData>();
        for (AnnotationNode node : nodes) {
            node.accept(new AnnotationValueCollector(new AnnotationNode(node.desc), node.desc, true, result));
        }
        return result.toArray(new AnnotationData[result.size()]);
    }

    /**
     * @return for a class being redefined, the delegator fields it was loaded with (a redefinition must keep them);
     *         null for a class being loaded
     */
    private static Set<String> delegatorFields(Class<?> redefined) {
        // Only fields whose name has the prefix and whose type is exactly the method delegator
        // interface count.
        if (redefined == null) {
            return null;
        }
        Set<String> names = new LinkedHashSet<String>();
        for (java.lang.reflect.Field f : redefined.getDeclaredFields()) {
            if (f.getName().startsWith(FIELD) && f.getType() == IMethodInterceptorDelegator.class) {
                names.add(f.getName());
            }
        }
        return names;
    }

    private static void keepFields(ClassNode cn, Set<String> kept) {
        Set<String> present = new HashSet<String>();
        for (FieldNode f : cn.fields) {
            present.add(f.name);
        }
        for (String name : kept) {
            if (!present.contains(name)) {
                // Declared with the same modifiers and type that rewrite uses for the field.
                cn.fields.add(new FieldNode(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC | ACC_TRANSIENT, name, "L" + MID + ";", null, null));
            }
        }
    }

    /**
     * @return the fast registry id of an adapter calling the plain interceptor, used where no delegator field can be added
     */
    private static int adapterId(IFastInterceptorClassRegistry fastRegistry, Class<? extends AMethodInterceptor> ic) throws Exception {
        // An interceptor that fails to instantiate throws to the caller, and no id is cached for
        // it.
        Integer id = adapterIds.get(ic);
        if (id == null) {
            id = fastRegistry.bindFastInterceptorInstance(new InterceptorAdapter(ic.newInstance()));
            Integer known = adapterIds.putIfAbsent(ic, id);
            id = known != null ? known : id;
        }
        return id;
    }

    /**
     * Splits the rules into fast ones, each a pair of fast id and probe id, and plain ones, each a
     * class name and probe id.
     */
    private void rewrite(ClassNode cn, MethodNode mn, String dotted, List<InstrumentationRule> rules, int index, boolean redefining) {
        List<String> names = new ArrayList<String>();
        List<Integer> ids = new ArrayList<Integer>();
        List<int[]> fast = new ArrayList<int[]>();
        IFastInterceptorClassRegistry fastRegistry = FastInterceptorClassRegistryBoot.getRegisteredImplementation();
        IInterceptorClassRegistry registry = InterceptorClassRegistryBoot.getRegisteredImplementation();
        for (InstrumentationRule rule : rules) {
            Class<? extends AMethodInterceptor> ic = rule.getInterceptorClass();
            int id = manager.probeId(rule);
            // A fast interceptor not yet known to the fast registry gets a new instance bound; a
            // failure is logged and the rule falls through to the later paths.
            int fastId = fastRegistry != null && IFastMethodInterceptor.class.isAssignableFrom(ic)
                    ? fastRegistry.getFastInterceptorId(ic) : -1;
            if (fastId < 0 && fastRegistry != null && IFastMethodInterceptor.class.isAssignableFrom(ic)) {
                try {
                    fastId = fastRegistry.bindFastInterceptorInstance((IFastMethodInterceptor) ic.newInstance());
                } catch (Exception e) {
                    logger.warn(ic.getName(), e);
                }
            }
            // During a redefinition a plain interceptor goes through an adapter on the fast path,
            // since no new field can hold a delegator; if that fails the rule is dropped.
            if (fastId < 0 && redefining && fastRegistry != null) {
                try {
                    fastId = adapterId(fastRegistry, ic);
                } catch (Exception e) {
                    logger.warn(ic.getName(), e);
                    continue;
                }
            }
            if (fastId >= 0) {
                fast.add(new int[]{fastId, id});
            } else {
                if (registry != null) {
                    registry.bindClass(ic.getName(), ic);
                }
                names.add(ic.getName());
                ids.add(id);
            }
        }
        boolean isStatic = (mn.access & ACC_STATIC) != 0;
        Type[] args = Type.getArgumentTypes(mn.desc);
        Type ret = Type.getReturnType(mn.desc);
        // New locals start at the old maxLocals. Example: maxLocals 3 puts the argument array in
        // 3, environment 4, delegator 5, fast delegator 6, throwable 7, return value 8, and the
        // payloads of two fast rules in 9 and 10.
        int params = mn.maxLocals;
        int env = params + 1;
        int delegator = params + 2;
        int fastDelegator = params + 3;
        int thrown = params + 4;
        int result = params + 5;
        int payload = params + 6;
        String field = FIELD + index;

        // The argument array is built first, since both paths pass it.
        InsnList begin = argumentArray(args, isStatic, params);
        if (!names.isEmpty()) {
            cn.fields.add(new FieldNode(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC | ACC_TRANSIENT, field, "L" + MID + ";", null, null));
            begin.add(new TypeInsnNode(NEW, MEE));
            begin.add(new InsnNode(DUP));
            begin.add(self(isStatic));
            begin.add(new LdcInsnNode(dotted));
            begin.add(new LdcInsnNode(mn.name));
            begin.add(new VarInsnNode(ALOAD, params));
            begin.add(new MethodInsnNode(INVOKESPECIAL, MEE, "<init>", "(" + OBJ + STR + STR + "[Ljava/lang/Object;)V", false));
            begin.add(new VarInsnNode(ASTORE, env));
            // Reads the cached delegator; if null, builds the name and id arrays, asks the boot
            // class for a new delegator and stores it, leaving the delegator on the stack on both
            // branches.
            LabelNode have = new LabelNode();
            begin.add(new FieldInsnNode(GETSTATIC, cn.name, field, "L" + MID + ";"));
            begin.add(new InsnNode(DUP));
            begin.add(new JumpInsnNode(IFNONNULL, have));
            begin.add(new InsnNode(POP));
            begin.add(push(names.size()));
            begin.add(new TypeInsnNode(ANEWARRAY, "java/lang/String"));
            for (int i = 0; i < names.size(); i++) {
                begin.add(new InsnNode(DUP));
                begin.add(push(i));
                begin.add(new LdcInsnNode(names.get(i)));
                begin.add(new InsnNode(AASTORE));
            }
            begin.add(push(ids.size()));
            begin.add(new IntInsnNode(NEWARRAY, T_INT));
            for (int i = 0; i < ids.size(); i++) {
                begin.add(new InsnNode(DUP));
                begin.add(push(i));
                begin.add(push(ids.get(i)));
                begin.add(new InsnNode(IASTORE));
            }
            begin.add(new MethodInsnNode(INVOKESTATIC, BOOT, "newMethodDelegator", "([Ljava/lang/String;[I)L" + MID + ";", false));
            begin.add(new InsnNode(DUP));
            begin.add(new FieldInsnNode(PUTSTATIC, cn.name, field, "L" + MID + ";"));
            begin.add(have);
            begin.add(new VarInsnNode(ASTORE, delegator));
            callSlow(begin, delegator, env, "safeOnMethodBegin");
        }
        if (!fast.isEmpty()) {
            begin.add(new MethodInsnNode(INVOKESTATIC, BOOT, "getFastDelegator", "()L" + FID + ";", false));
            // The fast delegator is fetched once per call, and a null one skips every fast call.
            begin.add(new VarInsnNode(ASTORE, fastDelegator));
            for (int k = 0; k < fast.size(); k++) {
                LabelNode skip = new LabelNode();
                // Each payload local is set to null before the null check so the end code can
                // always load it.
                begin.add(new InsnNode(ACONST_NULL));
                begin.add(new VarInsnNode(ASTORE, payload + k));
                begin.add(new VarInsnNode(ALOAD, fastDelegator));
                begin.add(new JumpInsnNode(IFNULL, skip));
                fastArgs(begin, fastDelegator, fast.get(k), isStatic, dotted, mn, params);
                begin.add(new MethodInsnNode(INVOKEINTERFACE, FID, "safeOnMethodBegin", FAST_BEGIN, true));
                begin.add(new VarInsnNode(ASTORE, payload + k));
                begin.add(skip);
            }
        }
        // The protected range starts after the begin code, so an exception raised there skips the
        // handler.
        LabelNode start = new LabelNode();
        begin.add(start);

        // An array snapshot is iterated because end code is inserted while looping; IRETURN
        // through RETURN covers every return opcode.
        for (AbstractInsnNode insn : mn.instructions.toArray()) {
            int op = insn.getOpcode();
            if (op >= IRETURN && op <= RETURN) {
                InsnList end = returnValue(op, ret, result);
                end(end, names, fast, isStatic, dotted, mn, params, env, delegator, fastDelegator, payload, result, -1, "setReturnValue", "safeOnMethodEndNormal");
                mn.instructions.insertBefore(insn, end);
            }
        }
        // A catch-all entry (null type) from start to the end of the body stores the throwable,
        // runs the end code with no return value, and rethrows.
        LabelNode stop = new LabelNode();
        LabelNode handler = new LabelNode();
        InsnList caught = new InsnList();
        caught.add(stop);
        caught.add(handler);
        caught.add(new VarInsnNode(ASTORE, thrown));
        end(caught, names, fast, isStatic, dotted, mn, params, env, delegator, fastDelegator, payload, -1, thrown, "setException", "safeOnMethodEndException");
        caught.add(new VarInsnNode(ALOAD, thrown));
        caught.add(new InsnNode(ATHROW));
        mn.instructions.insert(begin);
        mn.instructions.add(caught);
        mn.tryCatchBlocks.add(new TryCatchBlockNode(start, stop, handler, null));
        // Covers every local added above: the six fixed slots plus one payload per fast rule.
        mn.maxLocals = payload + fast.size();
    }

    /**
     * Exactly one of result and thrown is a local; -1 for the other means null is passed in its
     * place.
     */
    private void end(InsnList list, List<String> names, List<int[]> fast, boolean isStatic, String dotted, MethodNode mn, int params,
                     int env, int delegator, int fastDelegator, int payload, int result, int thrown, String setter, String call) {
        if (!names.isEmpty()) {
            list.add(new VarInsnNode(ALOAD, env));
            list.add(new VarInsnNode(ALOAD, result >= 0 ? result : thrown));
            list.add(new MethodInsnNode(INVOKEVIRTUAL, MEE, setter, result >= 0 ? "(" + OBJ + ")V" : "(Ljava/lang/Throwable;)V", false));
            callSlow(list, delegator, env, call);
        }
        // Fast interceptors end in the reverse order of their begin, each with its own payload.
        for (int k = fast.size() - 1; k >= 0; k--) {
            LabelNode skip = new LabelNode();
            list.add(new VarInsnNode(ALOAD, fastDelegator));
            list.add(new JumpInsnNode(IFNULL, skip));
            fastArgs(list, fastDelegator, fast.get(k), isStatic, dotted, mn, params);
            list.add(result >= 0 ? new VarInsnNode(ALOAD, result) : new InsnNode(ACONST_NULL));
            list.add(thrown >= 0 ? new VarInsnNode(ALOAD, thrown) : new InsnNode(ACONST_NULL));
            list.add(new VarInsnNode(ALOAD, payload + k));
            list.add(new MethodInsnNode(INVOKEINTERFACE, FID, "safeOnMethodEnd", FAST_END, true));
            list.add(skip);
        }
    }

    /**
     * Calls the method on the plain delegator with the environment, skipping it when the delegator
     * local is null.
     */
    private static void callSlow(InsnList list, int delegator, int env, String method) {
        LabelNode skip = new LabelNode();
        list.add(new VarInsnNode(ALOAD, delegator));
        list.add(new JumpInsnNode(IFNULL, skip));
        list.add(new VarInsnNode(ALOAD, delegator));
        list.add(new VarInsnNode(ALOAD, env));
        list.add(new MethodInsnNode(INVOKEINTERFACE, MID, method, "(L" + MEE + ";)V", true));
        list.add(skip);
    }

    /**
     * The delegator hands its name arguments on to the interceptor, whose parameters are the class and method names.
     */
    private static void fastArgs(InsnList list, int fastDelegator, int[] ids, boolean isStatic, String dotted, MethodNode mn, int params) {
        // The delegator first, as the interface call's receiver, then the fast and probe ids,
        // receiver, names and argument array.
        list.add(new VarInsnNode(ALOAD, fastDelegator));
        list.add(push(ids[0]));
        list.add(push(ids[1]));
        list.add(self(isStatic));
        list.add(new LdcInsnNode(dotted));
        list.add(new LdcInsnNode(mn.name));
        list.add(new VarInsnNode(ALOAD, params));
    }

    private static AbstractInsnNode self(boolean isStatic) {
        return isStatic ? new InsnNode(ACONST_NULL) : new VarInsnNode(ALOAD, 0);
    }

    /**
     * ICONST_0 + value also covers -1, as ICONST_M1 directly precedes ICONST_0; e.g. 5 gives
     * ICONST_5, 100 gives SIPUSH, 40000 gives LDC.
     */
    private static AbstractInsnNode push(int value) {
        if (value >= -1 && value <= 5) {
            return new InsnNode(ICONST_0 + value);
        }
        return value >= Short.MIN_VALUE && value <= Short.MAX_VALUE ? new IntInsnNode(SIPUSH, value) : new LdcInsnNode(value);
    }

    /** @return the code that stores the method's arguments, boxed, in a new Object[] in the given local */
    public static InsnList argumentArray(Type[] args, boolean isStatic, int local) {
        InsnList list = new InsnList();
        list.add(push(args.length));
        list.add(new TypeInsnNode(ANEWARRAY, "java/lang/Object"));
        // Slot 0 holds this for instance methods, and long and double take two slots; for an
        // instance method (IJLjava/lang/String;)V the arguments load from slots 1, 2 and 4.
        for (int i = 0, slot = isStatic ? 0 : 1; i < args.length; slot += args[i].getSize(), i++) {
            list.add(new InsnNode(DUP));
            list.add(push(i));
            list.add(new VarInsnNode(args[i].getOpcode(ILOAD), slot));
            box(list, args[i]);
            list.add(new InsnNode(AASTORE));
        }
        list.add(new VarInsnNode(ASTORE, local));
        return list;
    }

    /** @return the code that stores the value the return instruction returns, boxed (null for void), in the local */
    public static InsnList returnValue(int returnOpcode, Type ret, int local) {
        InsnList list = new InsnList();
        if (returnOpcode == RETURN) {
            list.add(new InsnNode(ACONST_NULL));
        } else {
            // The value is duplicated so it stays for the return; long and double take two stack
            // words, hence DUP2.
            list.add(new InsnNode(ret.getSize() == 2 ? DUP2 : DUP));
            box(list, ret);
        }
        list.add(new VarInsnNode(ASTORE, local));
        return list;
    }

    /** Boxes a primitive value on the stack into its wrapper; other types are left as they are. */
    private static void box(InsnList list, Type type) {
        // Object and array types hit the default and stay unboxed.
        String owner;
        switch (type.getSort()) {
            case Type.BOOLEAN: owner = "java/lang/Boolean"; break;
            case Type.CHAR: owner = "java/lang/Character"; break;
            case Type.BYTE: owner = "java/lang/Byte"; break;
            case Type.SHORT: owner = "java/lang/Short"; break;
            case Type.INT: owner = "java/lang/Integer"; break;
            case Type.FLOAT: owner = "java/lang/Float"; break;
            case Type.LONG: owner = "java/lang/Long"; break;
            case Type.DOUBLE: owner = "java/lang/Double"; break;
            default: return;
        }
        list.add(new MethodInsnNode(INVOKESTATIC, owner, "valueOf", "(" + type.getDescriptor() + ")L" + owner + ";", false));
    }

    /**
     * Calls a plain interceptor through the fast delegator, for methods of a class being redefined, where no field
     * for a method delegator can be added.
     */
    static final class InterceptorAdapter implements IFastMethodInterceptor {
        /**
         * The environment made at begin travels as the payload, so the interceptor sees one
         * environment for both calls; end makes a fresh one if the payload is not one.
         */
        private final AMethodInterceptor interceptor;

        InterceptorAdapter(AMethodInterceptor interceptor) {
            this.interceptor = interceptor;
        }

        public Object onMethodBegin(Object invoked, String className, String methodName, Object[] params, int traceId) {
            MethodExecutionEnvironment env = new MethodExecutionEnvironment(invoked, className, methodName, params);
            interceptor.onMethodBegin(env);
            return env;
        }

        public void onMethodEnd(Object invoked, Object returned, String className, String methodName, Object[] params,
                                Throwable exception, Object payload, int traceId) {
            MethodExecutionEnvironment env = payload instanceof MethodExecutionEnvironment ? (MethodExecutionEnvironment) payload
                    : new MethodExecutionEnvironment(invoked, className, methodName, params);
            env.setReturnValue(returned);
            env.setException(exception);
            interceptor.onMethodEnd(env);
        }
    }

    /**
     * Computes frames with the class hierarchy read from class files, so no class is loaded while rewriting.
     */
    private final class MetadataClassWriter extends ClassWriter {
        private final ClassLoader loader;

        MetadataClassWriter(ClassLoader loader) {
            super(COMPUTE_FRAMES);
            this.loader = loader;
        }

        /**
         * Walks type1's superclasses and returns the first that is type2 or that type2's
         * descriptor reports as its superclass; e.g. a class and its direct parent give the
         * parent. Interfaces or unresolved types give Object.
         */
        protected String getCommonSuperClass(String type1, String type2) {
            BciEngineHook hook = engine == null ? null : engine.getAgentContext();
            ClassDescriptor d1 = hook == null ? null : hook.loadClassInfo(type1.replace('/', '.'), loader);
            ClassDescriptor d2 = hook == null ? null : hook.loadClassInfo(type2.replace('/', '.'), loader);
            if (d1 == null || d2 == null) {
                return "java/lang/Object";
            }
            if (d1.isInterface() || d2.isInterface()) {
                return "java/lang/Object";
            }
            for (ClassDescriptor d = d1; d != null; d = d.getSuperDescriptor()) {
                if (d.getName2().replace('.', '/').equals(type2) || d2.isSubclassOf(d)) {
                    return d.getName2().replace('.', '/');
                }
            }
            return "java/lang/Object";
        }
    }
}

/*
 * Reads an ASM class node of template methods and inlines its code at method entry and exit. A
 * template built from a class node keeps one MethodInliner per MethodType and a map of static
 * getter templates. clone gives a child that shares the node and holds its own getter copies.
 * applyMethodEntry and applyMethodExit copy the parent's inliners into the child before inlining.
 * While inlining, the child collects try-catch entries and local variable ranges and pools freed
 * local slots. equals and hashCode compare only the class name, so a name-only template can stand
 * in as a lookup key for a loaded one.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.AttributeMap;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.InlinedCode;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.TemplateInsn;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.TryCatchEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.ValueLoader;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentLogger3;
import com.fenvetra.ee.util.string.StringConfigParser;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ClassTemplate
{
    /**
     * Dotted class names, the form that Type.getClassName returns, so they can be compared with
     * string equality.
     */
    private static final String methodTypeClassName = TemplateMethod.MethodType.class.getName();
    private static final String annotationClassName = TemplateAnnotation.class.getName();
    /**
     * A single static instance handed to every InlinedCode that any template creates.
     */
    private static final AttributeMap bciHelper = new AttributeMap();

    /**
     * Used as regular expressions in loadGetters: a property name that wholly matches any of them
     * gets no getter template.
     */
    static final String ignoredPattern1 = unmask("");
    static final String ignoredPattern2 = unmask("");
    static final String ignoredPattern3 = unmask("");
    static final String ignoredPattern4 = unmask("");
    static final String ignoredPattern5 = unmask("");
    static final String ignoredPattern6 = unmask("");
    private static final String[] ignoredPatterns = new String[] {
        ignoredPattern1, ignoredPattern2,
        ignoredPattern3, ignoredPattern4,
        ignoredPattern5, ignoredPattern6
    };

    /**
     * Dotted form of the class name; together with hash it is all that equals and hashCode look
     * at.
     */
    private final String className;
    /**
     * Stays null on templates built from a name alone.
     */
    private ClassNode classNode;
    /**
     * Indexed by MethodType ordinal; a null slot means no template method for that type. In clones
     * it is filled only by copyMethodTemplates.
     */
    private MethodInliner[] methodTemplates;
    private Map<String, GetterTemplate> getters;

    private int hash;
    /**
     * Set only on clones, and used as the source of method templates in the apply methods.
     */
    private ClassTemplate parent;
    
    /**
     * Created on the first add; null means nothing has been recorded.
     */
    private List<TryCatchEntry> tryCatchBlocks;
    private List<TryCatchEntry> localVariableRanges;

    /**
     * Released local slot indexes that allocateLocal can reuse; created by applyMethodEntry, so
     * allocation before that call fails.
     */
    private Set<Integer> freeLocals;
    private InlineContext context;

    private AgentLogger3 sharedState;

    /**
     * loadGetters tests method names against this prefix, and propertyNameOf then drops the first
     * three characters of each matching name.
     */
    private static final String accessorPrefix = unmask("");

    /**
     * Reverses the XOR masking applied to the string constants.
     */
    private static String unmask(String masked)
    {
        // Each character is XORed with a key that depends on its position modulo 5, so the key
        // cycles through five values. Applying the same XOR again undoes it, and the result is
        // interned.
        char[] chars = masked.toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            int key;
            switch (idx % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Builds a lookup key with no class node, getters or method templates. For example,
     * ClassTemplate("a.B") equals a template loaded from a node named "a/B".
     */
    ClassTemplate(String className)
    {
        this.className = className;
        computeHash();
    }

    ClassTemplate(ClassNode classNode, AgentLogger3 sharedState)
    {
        this.classNode = classNode;
        // Converts the internal name to dotted form so name-only keys built from dotted names
        // compare equal.
        this.className = classNode.name.replace('/', '.');
        this.sharedState = sharedState;
        computeHash();
        // Method templates are loaded before getters; each MethodInliner receives this instance.
        loadMethodTemplates();
        loadGetters();
    }
    
    private void computeHash()
    {
        this.hash = this.className.hashCode();
    }

    /**
     * Used by clone. Getters are copied right away; method templates are copied later by each
     * apply call.
     */
    private ClassTemplate(ClassTemplate parent)
    {
        this.parent = parent;
        this.classNode = parent.classNode;
        this.className = parent.className;
        this.hash = parent.hash;
        this.sharedState = parent.sharedState;

        copyGetters(parent);
    }

    @Override
    public int hashCode()
    {
        return this.hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean ret = (obj == this);
        if (!ret && (obj instanceof ClassTemplate)) {
            ClassTemplate other = (ClassTemplate) obj;
            // The hash check rejects most mismatches before the string comparison runs.
            ret = hash == other.hash
                    && this.className.equals(other.className);
        }
        return ret;
    }

    /**
     * For each method type, records the first method annotated as its template.
     */
    private void loadMethodTemplates()
    {
        // c counts filled slots, and the scan stops once every MethodType has a template.
        methodTemplates = new MethodInliner[TemplateMethod.MethodType.values().length];
        int c = 0;

        for (MethodNode m : classNode.methods) {
            if ((m.visibleAnnotations != null) && (m.visibleAnnotations.size() > 0)) {
                for (TemplateMethod.MethodType type : TemplateMethod.MethodType.values()) {
                    // The first annotated method in classNode.methods order wins a slot; later
                    // methods for the same type are ignored.
                    if (hasTemplateAnnotation(m, type)
                            && (methodTemplates[type.ordinal()] == null)) {
                        methodTemplates[type.ordinal()] = new MethodInliner(m, type, this);
                        c++;
                        if ((c >= methodTemplates.length)) {
                            break;
                        }
                    }

                }
                if (c >= methodTemplates.length) {
                    break;
                }
            }
        }
    }

    /**
     * Returns true if the method carries a template annotation naming the given MethodType.
     */
    private boolean hasTemplateAnnotation(MethodNode m, TemplateMethod.MethodType type)
    {
        boolean ret = false;
        List<?> annList = m.visibleAnnotations;
        if (annList != null) {
            search1:
            for (Object annObj : annList) {
                AnnotationNode ann = (AnnotationNode) annObj;
                // ann.desc is a type descriptor, so it is converted to a dotted name to compare
                // with annotationClassName.
                Type t = Type.getType(ann.desc);
                if (t.getClassName().equals(annotationClassName)) {
                    // ASM stores annotation values as alternating names and values. An array value
                    // is a List, and each enum constant inside it is a String[] of the enum
                    // descriptor and the constant name.
                    Iterator<?> iter = ann.values.iterator();
                    while (iter.hasNext()) {
                        if (!iter.hasNext()) {
                            continue;
                        }
                        Object pair = iter.next();
                        if (pair instanceof List<?>) {
                            Iterator<?> searchLoop = ((List<?>) pair).iterator();
                            while (searchLoop.hasNext()) {
                                String[] enumField = (String[]) searchLoop.next();
                                // ret is set by the last test, so it becomes true only when the
                                // enum is MethodType and its constant name equals type.name(); a
                                // match such as {MethodType descriptor, "methodEntry"} for
                                // methodEntry leaves both loops.
                                if ((enumField.length >= 2)
                                        && !StringConfigParser.isEmpty(enumField[0]) && !StringConfigParser.isEmpty(enumField[1])
                                        && Type.getType(enumField[0]).getClassName().equals(methodTypeClassName)
                                        && (ret = enumField[1].equals(type.name()))) {
                                    break search1;
                                }
                            }
                            // only the first list-valued member is examined
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Collects the static methods with the accessor prefix as getter templates, skipping ignored property names.
     */
    private void loadGetters()
    {
        getters = new HashMap<String, GetterTemplate>();
        for (MethodNode method : classNode.methods) {
            // Modifier.STATIC has the same bit value as the class-file ACC_STATIC flag, so this
            // picks out static methods only.
            if (((method.access & Modifier.STATIC) > 0) && (method.name.startsWith(accessorPrefix)) ) {
                String property = propertyNameOf(method.name);
                boolean ignore = false;
                for (String pattern : ignoredPatterns) {
                    if ((ignore = property.matches(pattern))) {
                        break;
                    }
                }
                if (!ignore) {
                    // A getter's value type is its method's return type. A later method that
                    // yields the same property name replaces the earlier entry.
                    Type returnType = Type.getReturnType(method.desc);
                    GetterTemplate g = new GetterTemplate(property, returnType);
                    getters.put(property, g);
                }
            }
        }
    }

    /**
     * Strips three characters and lower-cases the next one: "abcValue" gives "Value", then
     * "value". A name of three characters or fewer throws StringIndexOutOfBoundsException.
     */
    static String propertyNameOf(String methodName)
    {
        String ret = methodName.substring(3);
        return ret.substring(0, 1).toLowerCase() + ret.substring(1);
    }

    /**
     * Returns a copy that shares the class node and holds its own getter templates.
     */
    @Override
    public ClassTemplate clone()
    {
        return new ClassTemplate(this);
    }

    /**
     * Builds a new map holding each source getter's clone() result, so changes to this map do not
     * touch the source map.
     */
    private void copyGetters(ClassTemplate source)
    {
        this.getters = new HashMap<String, GetterTemplate>();
        for (Map.Entry<String, GetterTemplate> e : source.getters.entrySet()) {
            String key = e.getKey();
            GetterTemplate t = e.getValue();
            t = t.clone();
            this.getters.put(key, t);
        }
    }

    /**
     * Null slots in the source stay null. Each copied inliner is rebound to this template through
     * setContext. Needs a non-null source, so it works only on clones.
     */
    private void copyMethodTemplates(ClassTemplate source)
    {
        this.methodTemplates = new MethodInliner[TemplateMethod.MethodType.values().length];
        for (int i = 0; i < methodTemplates.length; i++) {
            if (source.methodTemplates[i] != null) {
                methodTemplates[i] = source.methodTemplates[i].clone();
                methodTemplates[i].setContext(this);
            }
        }
    }

    ValueLoader[] createLoaders(InlineContext context)
    {
        // Positions follow HashMap iteration order. setIndex records each getter's position so
        // remapLocals can look it up; for example, three getters get indices 0, 1 and 2.
        ValueLoader[] ret = new ValueLoader[getters.size()];
        int c=0;
        for (GetterTemplate g : getters.values()) {
            g.setIndex(c);
            Type t = g.getType();
            String name = g.getName();
            ret[c++] = new TemplateLoader(this, t, context, name);
        }
        return ret;
    }

    /**
     * Must run after createLoaders, and map needs an entry for every assigned index. For example,
     * map {5, 7, 9} gives the getters at indices 0, 1 and 2 the locals 5, 7 and 9.
     */
    void remapLocals(int[] map)
    {
        for (GetterTemplate g : getters.values()) {
            int old = g.getIndex();
            int newIdx = map[old];
            g.setLocal(newIdx);
        }
    }

    /**
     * Called on a cloned template: returns the inlined method entry code, or null if there is none.
     */
    InlinedCode applyMethodEntry(InlineContext context)
    {
        // Each entry inlining starts with an empty slot pool and a new context, which
        // allocateLocal relies on.
        freeLocals = new HashSet<Integer>();
        this.context = context;

        InlinedCode ret = null;
        
        // The inliners are copied again on each call, so every inlining works on fresh clones of
        // the parent's templates.
        this.copyMethodTemplates(parent);
        MethodInliner m = methodTemplates[TemplateMethod.MethodType.methodEntry.ordinal()];
        TemplateInsn[] code = m != null ? m.inline(context) : null;
        if (code != null) {
            ret = new InlinedCode(code, bciHelper, context);
        }
        // When flag1 is set, it counts entry inlinings in a shared counter.
        if ((AgentFlags.flag1)) {
            AgentFlags.setting63+=1;
        }
        return ret;
    }

    /**
     * Called on a cloned template: returns the inlined method exit code for the given opcode, or null if there is none.
     */
    InlinedCode applyMethodExit(InlineContext context, int opcode)
    {
        InlinedCode ret = null;
        this.copyMethodTemplates(parent);
        
        // ATHROW selects the exception exit template, and any other opcode, such as RETURN or
        // IRETURN, selects the normal exit template; the opcode is also passed on to inline.
        int methodType = (opcode==Opcodes.ATHROW)?TemplateMethod.MethodType.exceptionMethodExit.ordinal() : TemplateMethod.MethodType.normalMethodExit.ordinal();
        MethodInliner m = this.methodTemplates[methodType];
        if (m != null) {
            TemplateInsn[] code = m.inline(context, opcode);
            if (code!=null) {
                ret = new InlinedCode(code, bciHelper, context);
            }
        }
        return ret;
    }

    /**
     * Entries pile up in call order for the life of this instance.
     */
    void addTryCatchBlock(Label start, Label end, Label handler, String type)
    {
        if (this.tryCatchBlocks == null) {
            this.tryCatchBlocks = new ArrayList<TryCatchEntry>();
        }
        TryCatchEntry ef = new TryCatchEntry(start, end, handler, type);
        tryCatchBlocks.add(ef);
    }

    /**
     * A TryCatchEntry is reused here to hold a start, an end, an index label and an identifier.
     */
    void addLocalVariableRange(Label start, Label end, Label index, String uniqueTraceIdentifier)
    {
        if (this.localVariableRanges == null) {
            this.localVariableRanges = new ArrayList<TryCatchEntry>();
        }
        TryCatchEntry ef = new TryCatchEntry(start, end, index, uniqueTraceIdentifier);
        this.localVariableRanges.add(ef);
    }

    /**
     * The context argument is not read. Returns null rather than an empty array when nothing was
     * added.
     */
    TryCatchEntry[] getTryCatchBlocks(InlineContext context)
    {
        TryCatchEntry[] ret = null;
        if (tryCatchBlocks != null) {
            ret = tryCatchBlocks.toArray(new TryCatchEntry[this.tryCatchBlocks.size()]);
        }
        return ret;
    }

    TryCatchEntry[] getLocalVariableRanges(InlineContext context)
    {
        TryCatchEntry[] ret = null;
        if (localVariableRanges != null) {
            ret = localVariableRanges.toArray(new TryCatchEntry[this.localVariableRanges.size()]);
        }
        return ret;
    }

    String getClassName2()
    {
        return className;
    }

    GetterTemplate getGetter(String name)
    {
        return this.getters.get(name);
    }

    /**
     * First fit in HashSet iteration order. A two-slot type (long or double) needs both i and i+1
     * free, while a one-slot type takes any free index. With {3, 4, 8} free and a long, reaching 3
     * takes 3 and 4, and reaching 8 is skipped because 9 is missing. The set is changed only just
     * before break, so the iterator is never advanced afterwards.
     */
    int allocateLocal(Type t)
    {
        int idx = -1;
        for (Integer i : freeLocals) {
            if (t.getSize() == 2
                    && freeLocals.contains(i.intValue() + 1)) {
                Integer j = i.intValue() + 1;
                freeLocals.remove(i);
                freeLocals.remove(j);
                idx = i;
                break;
            } else {
                if (t.getSize() == 2) {
                    continue;
                }
                idx = i;
                freeLocals.remove(i);
                break;
            }
        }
        if (idx == -1) {
            // When no pooled slot fits, a new local is requested from the context's method
            // adapter.
            idx = context.getMethodAdapter().newLocal(t);
        }
        return idx;
    }

    /**
     * A two-slot type returns both slots; for example, releasing a long at 6 frees 6 and 7.
     */
    void releaseLocal(int local, Type type)
    {
        freeLocals.add(local);
        if (type.getSize() == 2) {
            freeLocals.add(local+1);
        }
    }
}

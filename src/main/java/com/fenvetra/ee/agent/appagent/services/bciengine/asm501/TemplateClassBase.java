/*
 * Loads template classes as ASM tree nodes and copies their methods into a generated class,
 * rewriting references to the template's name so they point at the new class name. loadClassNode
 * or loadClassNodeFromUrls reads and parses a class file resource. collectFieldRenames and
 * collectMethodRenames turn TemplateClassTypeChanger annotations into maps. copyMethod then clones
 * a method, using those maps to retarget field and invoked-method descriptors. templateClassName
 * is shared state that the subclass must set before copying, because every remapping step compares
 * against it. Copying moves instructions out of the source MethodNode, so a given source method
 * can be copied only once.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.templates.TemplateClassTypeChanger;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.JarResourceLoader;
import org.apache.log4j.Logger;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Base class for generators using ASM 5.0.1 tree API and template classes (@TemplateClassTypeChanger).
 */
abstract class TemplateClassBase {

    /**
     * Keeps only the visibility bits, so findMethod compares public, protected, private or package
     * access and ignores static, final and similar flags.
     */
    protected static final int ACCESS_MASK = Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED | Opcodes.ACC_PUBLIC;

    /**
     * Filled when the class initializes and read by index: error texts, the resource suffix
     * appended to class names, and annotation element names.
     */
    private static final String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    protected static final Logger log = Logger.getLogger(decode(toChars("")));

    /**
     * Dotted class name, matching the form that Type.getClassName() returns for annotation
     * descriptors in the collectors below.
     */
    private static final String ANNOTATION_TYPE_NAME = TemplateClassTypeChanger.class.getName();

    /**
     * May be dotted: remapDescriptor converts '.' to '/' before inserting it into descriptors.
     */
    protected final String newClassName;
    /**
     * Internal (slash-separated) name of the template. It is compared with instruction owners and
     * searched for in descriptors, and it must be non-null before copyMethod runs, since
     * remapDescriptor calls indexOf on it.
     */
    protected String templateClassName;

    /**
     * Basic constructor sets the new class name.
     *
     * @param newClassName the new class name to be generated
     */
    protected TemplateClassBase(String newClassName) {
        this.newClassName = newClassName;
    }

    /**
     * Finds the class file through the loader's resources and fails with a RuntimeException naming
     * the class and loader if it is absent.
     */
    protected static ClassNode loadClassNode(String fq, ClassLoader lo) throws RuntimeException {
        InputStream is = lo.getResourceAsStream(fq.replace("", "") + strings[4]);
        if (is == null) {
            throw new RuntimeException(strings[6] + fq + strings[5] + lo.toString());
        }
        return parseClassNode(is);
    }

    /**
     * Same as loadClassNode, but the class file is searched for among the given URLs through
     * JarResourceLoader.
     */
    protected static ClassNode loadClassNodeFromUrls(String fq, List<URL> urls) throws RuntimeException {
        InputStream is = JarResourceLoader.findResource(fq.replace("", "") + strings[4], urls, log);
        if (is == null) {
            throw new RuntimeException(strings[6] + fq + strings[7]);
        }
        return parseClassNode(is);
    }

    /**
     * Parses with flags 0, so debug info and frames are kept in the tree; any read or parse error
     * is rethrown unchecked with the cause attached.
     */
    private static ClassNode parseClassNode(InputStream is) {
        try {
            ClassReader cr2 = new ClassReader(is);
            ClassNode cn = new ClassNode();
            cr2.accept(cn, 0);
            return cn;
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString(), ex);
        }
    }

    /**
     * Scans in list order and stops at the first method whose name and argument types match. If
     * that candidate has another return type or visibility, it throws instead of searching on.
     * Returns null when no name and argument match exists. Example: asking for public void run()
     * when the class has private void run() throws the access-mismatch error.
     */
    protected MethodNode findMethod(List<MethodNode> mi, String nm, Type[] at, int ac, Type rt) throws RuntimeException {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        MethodNode mn = null;
        for (MethodNode methodNode : mi) {
            if (methodNode.name.equals(nm) &&
                (argumentsMatch(at, Type.getArgumentTypes(methodNode.desc)) ||
                 controlFlag)) {
                if (rt.equals(Type.getReturnType(methodNode.desc))) {
                    if (ac == (methodNode.access & ACCESS_MASK)) {
                        mn = methodNode;
                        break;
                    } else {
                        throw new RuntimeException(strings[9] + nm + strings[8]);
                    }
                } else {
                    throw new RuntimeException(strings[9] + nm + strings[10]);
                }
            }
        }
        return mn;
    }

    /**
     * Requires equal lengths and pairwise Type.equals; two empty arrays match, and arrays of
     * different lengths never do.
     */
    private boolean argumentsMatch(Type[] ta1, Type[] ta2) {
        boolean re = true;
        boolean controlFlag = AgentFlags.controlFlag != 0;
        if (ta1.length == ta2.length) {
            for (int i = 0; i < ta1.length; i++) {
                if (!ta1[i].equals(ta2[i])) {
                    re = false;
                    if (controlFlag) {
                        break;
                    }
                }
                if (controlFlag) {
                    break;
                }
            }
        } else {
            re = false;
        }

        return re;
    }

    protected void copyMethod(List<MethodNode> target, MethodNode source,
                              Map<String, String> fN,
                              Map<MethodSignature, MethodSignature> mfn) {
        // A null exception list becomes an empty array for the MethodNode constructor.
        String[] exceptions;
        if (source.exceptions != null) {
            exceptions = source.exceptions.toArray(new String[source.exceptions.size()]);
        } else {
            exceptions = new String[0];
        }

        MethodNode mn = new MethodNode(
                source.access,
                source.name, remapMethodDescriptor(source.desc), // <== remap descriptors
                source.signature, exceptions
        );
        // The label map must exist before instructions are cloned, because a jump can target a
        // label that appears later; try/catch blocks reuse the same map so their ranges land on
        // the copied labels.
        Map<LabelNode, LabelNode> lm = createLabelMap(source.instructions);
        copyInstructions(source.instructions, mn.instructions, lm, fN, mfn);
        copyTryCatchBlocks(source, mn, lm);

        // The copy is appended even if a method with the same name and descriptor is already in
        // target.
        target.add(mn);
    }

    /**
     * Pairs labels found in the source list with fresh LabelNodes; every clone that refers to a
     * label looks it up here, so a jump and its target resolve to the same new node.
     */
    private Map<LabelNode, LabelNode> createLabelMap(InsnList si) {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        Map<LabelNode, LabelNode> lm = new HashMap<LabelNode, LabelNode>();

        ListIterator<AbstractInsnNode> it = si.iterator();
        while (it.hasNext()) {
            AbstractInsnNode node = it.next();
            if (node instanceof LabelNode) {
                lm.put((LabelNode) node, new LabelNode());
            }

            if (controlFlag) {
                break;
            }
        }
        return lm;
    }

    /**
     * Creates the target's try/catch list when it is null. Start, end and handler are mapped
     * through the label map, and the caught type is renamed; a null type, as used for finally
     * blocks, passes through remapType unchanged.
     */
    private void copyTryCatchBlocks(MethodNode source, MethodNode mn, Map<LabelNode, LabelNode> lm) {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        List<TryCatchBlockNode> tcb = source.tryCatchBlocks;
        if (tcb != null && tcb.size() > 0) {
            List<TryCatchBlockNode> target = mn.tryCatchBlocks;
            if (target == null) {
                target = new ArrayList<TryCatchBlockNode>(tcb.size());
                mn.tryCatchBlocks = target;
            }
            for (TryCatchBlockNode tryCatchBlockNode : tcb) {
                TryCatchBlockNode itn = tryCatchBlockNode;
                target.add(
                        new TryCatchBlockNode(
                                lm.get(itn.start),
                                lm.get(itn.end),
                                lm.get(itn.handler),
                                remapType(itn.type)
                        )
                );
                if (controlFlag) {
                    break;
                }
            }
        }
    }

    /**
     * Nodes are taken out of the source list before being added to the target, because an ASM
     * instruction node carries list links and can belong to only one InsnList.
     */
    private void copyInstructions(InsnList si, InsnList ti, Map<LabelNode, LabelNode> lm,
                                  Map<String, String> fN,
                                  Map<MethodSignature, MethodSignature> mfn) {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        ListIterator<AbstractInsnNode> it = si.iterator();

        while (it.hasNext()) {
            AbstractInsnNode node = it.next();
            it.remove();
            ti.add(cloneInstruction(node, lm, fN, mfn));

            if (controlFlag) {
                break;
            }
        }
    }

    /**
     * Kinds that reference labels or class names get new nodes with remapped values; every other
     * kind is moved as the same object.
     */
    private AbstractInsnNode cloneInstruction(AbstractInsnNode ii, Map<LabelNode, LabelNode> lm,
                                              Map<String, String> fN,
                                              Map<MethodSignature, MethodSignature> mfn) {
        int type = ii.getType();
        AbstractInsnNode is = null;
        switch (type) {
            case AbstractInsnNode.LABEL:
                is = cloneLabel((LabelNode) ii, lm);
                break;
            case AbstractInsnNode.JUMP_INSN:
                is = cloneJumpInsn((JumpInsnNode) ii, lm);
                break;
            case AbstractInsnNode.LOOKUPSWITCH_INSN:
                is = cloneLookupSwitch((LookupSwitchInsnNode) ii, lm);
                break;
            case AbstractInsnNode.TABLESWITCH_INSN:
                is = cloneTableSwitch((TableSwitchInsnNode) ii, lm);
                break;
            case AbstractInsnNode.FIELD_INSN:
                is = cloneFieldInsn((FieldInsnNode) ii, fN);
                break;
            case AbstractInsnNode.TYPE_INSN:
                is = cloneTypeInsn((TypeInsnNode) ii);
                break;
            case AbstractInsnNode.METHOD_INSN:
                is = cloneMethodInsn((MethodInsnNode) ii, mfn);
                break;
            case AbstractInsnNode.MULTIANEWARRAY_INSN:
                is = cloneMultiANewArray((MultiANewArrayInsnNode) ii);
                break;
            default:
                is = ii;
        }

        return is;
    }

    /**
     * Returns the replacement label created in createLabelMap.
     */
    private AbstractInsnNode cloneLabel(LabelNode ln, Map<LabelNode, LabelNode> lm) {
        return lm.get(ln);
    }

    /**
     * The owner is renamed, and the descriptor is first possibly retyped through fN, then has the
     * template name replaced.
     */
    private AbstractInsnNode cloneFieldInsn(FieldInsnNode fi,
                                            Map<String, String> fN) {
        final String toRemap;
        if (fN != null) {
            // field type changes map
            toRemap = fieldDescriptorFor(fi, fN);
        } else {
            toRemap = fi.desc;
        }

        return new FieldInsnNode(
                fi.getOpcode(),
                remapType(fi.owner), fi.name,
                remapDescriptor(toRemap) // <== remap descriptor
        );
    }

    /**
     * Only instance field reads and writes on the template class are retyped; static accesses and
     * fields of other classes keep their descriptor. Example: fN maps "delegate" to "a.b.C", so a
     * GETFIELD of delegate on the template gets descriptor "La/b/C;".
     */
    private String fieldDescriptorFor(FieldInsnNode fi,
                                      Map<String, String> fN) {
        String desc = fi.desc;
        if (fi.owner.equals(templateClassName)) {
            if (fi.getOpcode() == Opcodes.GETFIELD || fi.getOpcode() == Opcodes.PUTFIELD) {
                final String newName = fN.get(fi.name);
                if (newName != null) {
                    desc = Type.getObjectType(newName.replace('.', '/')).getDescriptor();
                }
            }
        }
        return desc;
    }

    private AbstractInsnNode cloneJumpInsn(JumpInsnNode ji, Map<LabelNode, LabelNode> lm) {
        // The jump target is redirected to the copied label.
        return new JumpInsnNode(
                ji.getOpcode(),
                lm.get(ji.label)
        );
    }

    /**
     * Keys are copied unchanged; the case labels and the default label are mapped to their copies.
     */
    private AbstractInsnNode cloneLookupSwitch(LookupSwitchInsnNode lsi, Map<LabelNode, LabelNode> lm) {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        LabelNode[] labels = new LabelNode[lsi.labels.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = lm.get(lsi.labels.get(i));
            if (controlFlag) {
                break;
            }
        }

        int[] keys = new int[lsi.keys.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = lsi.keys.get(i);
            if (controlFlag) {
                break;
            }
        }

        return new LookupSwitchInsnNode(
                lm.get(lsi.dflt), keys, labels
        );
    }

    private AbstractInsnNode cloneMethodInsn(MethodInsnNode methodInsn, Map<MethodSignature, MethodSignature> mfn) {
        // The owner is renamed, and the descriptor may be retyped by mfn and template-name
        // replacement.
        return new MethodInsnNode(
                methodInsn.getOpcode(),
                remapType(methodInsn.owner),
                methodInsn.name, methodDescriptorFor(methodInsn, mfn) // <== remap owner/normal method descriptors
        );
    }

    private AbstractInsnNode cloneMultiANewArray(MultiANewArrayInsnNode ma) {
        // The dimension count is kept; only the type string goes through remapType.
        return new MultiANewArrayInsnNode(
                remapType(ma.desc), // <== remap type
                ma.dims
        );
    }

    /**
     * The min..max range is unchanged; the case labels and the default label are mapped to their
     * copies.
     */
    private AbstractInsnNode cloneTableSwitch(TableSwitchInsnNode si, Map<LabelNode, LabelNode> lm) {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        LabelNode[] labels = new LabelNode[si.labels.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = lm.get(si.labels.get(i));
            if (controlFlag) {
                break;
            }
        }
        return new TableSwitchInsnNode(
                si.min, si.max, lm.get(si.dflt), labels
        );
    }

    private AbstractInsnNode cloneTypeInsn(TypeInsnNode ti) {
        // The opcode is kept and the operand type goes through remapType.
        return new TypeInsnNode(
                ti.getOpcode(),
                remapType(ti.desc) // <== remap type
        );
    }

    /**
     * Renames only an exact match with templateClassName; any other value, and null, is returned
     * as given.
     */
    private String remapType(String t) {
        String rmp = t;
        if (rmp != null) {
            String tt = t.replace("", "");
            if (tt.equals(templateClassName)) {
                rmp = newClassName.replace("", "");
            }
        }
        return rmp;
    }

    /**
     * Replaces the first occurrence of templateClassName only. Example: with template "p/T" and
     * new name "q.N", "Lp/T;" becomes "Lq/N;".
     */
    private String remapDescriptor(String s) {
        String tmp = s;
        int idx = tmp.indexOf(templateClassName);
        if (idx >= 0) {
            StringBuilder sb = new StringBuilder();
            if (idx > 0) {
                sb.append(tmp.subSequence(0, idx));
            }
            sb.append(newClassName.replace('.', '/'));
            sb.append(s.substring(idx + templateClassName.length()));
            tmp = sb.toString();
        }
        return tmp;
    }

    /**
     * Used for the copied method's own descriptor: no instruction and no rename map, so only
     * template-name replacement applies.
     */
    private String remapMethodDescriptor(String d) {
        return computeMethodDescriptor(null, null, d);
    }

    /**
     * Used for invoke instructions: the descriptor comes from the instruction, and mfn overrides
     * can apply.
     */
    private String methodDescriptorFor(MethodInsnNode methodInsn, Map<MethodSignature, MethodSignature> mfn) {
        return computeMethodDescriptor(methodInsn, mfn, null);
    }

    private String computeMethodDescriptor(MethodInsnNode methodInsn, Map<MethodSignature, MethodSignature> mfn,
                                           String d) {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        String desc = d != null ? d : methodInsn.desc;
        Type returnType = Type.getReturnType(desc); // could be "void"
        Type[] ta = Type.getArgumentTypes(desc); // array size == 0 means no args
        boolean mch = false;

        // Overrides apply only to INVOKEVIRTUAL calls on the template class whose declared name,
        // return type and arguments form a key in mfn.
        if (mfn != null && methodInsn != null && methodInsn.getOpcode() == Opcodes.INVOKEVIRTUAL
                && methodInsn.owner.equals(templateClassName)) {
            MethodSignature ms = new MethodSignature(methodInsn.name, returnType, ta);
            MethodSignature tgt = mfn.get(ms);
            if (tgt != null) {
                // use target signature
                Type treq = tgt.getReturnType();
                Type[] tata = tgt.getArgumentTypes();
                // A null return type or a null argument slot in the target means the declared type
                // is kept.
                if (treq != null) {
                    returnType = treq;
                }
                if (tata != null) {
                    for (int i = 0; i < tata.length; i++) {
                        if (tata[i] != null) {
                            ta[i] = tata[i];
                        }

                        if (controlFlag) {
                            break;
                        }
                    }

                }
                // Marks that a new descriptor must be built even if no template name appears.
                mch = true;
            }

        }

        // Tested on the original descriptor. When it holds, the return type and argument types,
        // including any overridden ones, are remapped one at a time.
        if (desc.contains(templateClassName)) {
            // descriptor references the template class
            returnType = Type.getType(remapDescriptor(returnType.getDescriptor()));
            for (int i = 0; i < ta.length; i++) {
                ta[i] = Type.getType(remapDescriptor(ta[i].getDescriptor()));

                if (controlFlag) {
                    break;
                }
            }
            mch = true;
        }

        // Example: a call on the template to get()Ljava/lang/Object;, with an mfn target whose
        // return type is La/B;, yields "()La/B;". With no override and no template name, the input
        // descriptor is returned unchanged.
        if (mch) {
            return Type.getMethodDescriptor(returnType, ta);
        } else {
            return desc;
        }
    }

    /**
     * Return a Map field_name -> target_type_name to be used to change the field's type.
     *
     * @param cn template class node.
     * @return map of field names
     */
    protected Map<String, String> collectFieldRenames(ClassNode cn) {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        // Keys are field names; values are the target type names as written in the annotation,
        // possibly dotted, since fieldDescriptorFor converts '.' to '/'.
        Map<String, String> fN = new HashMap<String, String>();
        for (FieldNode fd : cn.fields) {
            // try to get the annotation...
            final List<AnnotationNode> av = fd.visibleAnnotations;
            if (av != null) {
                for (AnnotationNode annotationNode : av) {
                    AnnotationNode an = annotationNode;
                    Type at = Type.getType(an.desc);
                    // do we know this anno? otherwise ignore
                    if (at.getClassName().equals(ANNOTATION_TYPE_NAME)) {
                        // ASM stores annotation values as alternating element name and value, so
                        // two items are read per step; a trailing unpaired name is skipped.
                        for (Iterator<Object> ih = an.values.iterator(); ih.hasNext(); ) {
                            Object value = ih.next();
                            if (ih.hasNext()) {
                                Object avalue = ih.next();
                                if (value instanceof String && avalue instanceof String) {
                                    // Only the element named by strings[0] with a non-empty string
                                    // value is used, and the first such pair ends the scan of that
                                    // annotation.
                                    if (value.equals(strings[0]) && ((String) avalue).length() > 0) {
                                        fN.put(fd.name, (String) avalue);
                                        break;
                                    }
                                }
                            }

                            if (controlFlag) {
                                break;
                            }
                        }
                    }

                    if (controlFlag) {
                        break;
                    }
                }
            }

            if (controlFlag) {
                break;
            }
        }
        return fN;
    }

    /**
     * Return a Map MethodSignature -> MethodSignature.
     *
     * @param cn rename directive template class node.
     * @return map of method renames
     */
    protected Map<MethodSignature, MethodSignature> collectMethodRenames(ClassNode cn) {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        // The key is the abstract method's declared signature, and the value is the signature it
        // should be invoked with.
        Map<MethodSignature, MethodSignature> renameMap = new HashMap<MethodSignature, MethodSignature>();
        for (MethodNode mn : cn.methods) {
            // only abstract methods carry the directive
            if ((mn.access & Opcodes.ACC_ABSTRACT) > 0) {
                // try to get the annotation...
                final List<AnnotationNode> av = mn.visibleAnnotations;
                if (av != null) {
                    for (AnnotationNode annotationNode : av) {
                        AnnotationNode an = annotationNode;
                        Type at = Type.getType(an.desc);
                        // do we know this anno? otherwise ignore
                        if (at.getClassName().equals(ANNOTATION_TYPE_NAME)) {
                            MethodSignature ms = readRenameAnnotation(mn, an);
                            if (ms == null) {
                                // When the annotation gives neither a return type nor argument
                                // types, nothing is recorded for this method.
                                break;
                            }
                            renameMap.put(new MethodSignature(mn.name, Type.getReturnType(mn.desc), Type.getArgumentTypes(mn.desc)), ms);
                            break;
                        }

                        if (controlFlag) {
                            break;
                        }
                    }
                }
            }

            if (controlFlag) {
                break;
            }
        }

        return renameMap;
    }

    /**
     * Reads the name/value pairs of the annotation: strings[1] gives the return type and
     * strings[2] gives the argument types. Starts from the method's declared signature and
     * replaces whichever parts the annotation supplies. Returns null if neither part is present or
     * if reading throws, which is logged.
     */
    private MethodSignature readRenameAnnotation(MethodNode methodNode, AnnotationNode annotationNode) {
        MethodSignature re = null;
        boolean controlFlag = AgentFlags.controlFlag != 0;
        try {
            Type ret = null;
            Type[] targs = null;

            // retrieve rt and args from the annotation
            for (Iterator<Object> ih = annotationNode.values.iterator(); ih.hasNext(); ) {
                Object value = ih.next();
                if (ih.hasNext()) {
                    Object avalue = ih.next();
                    if (value instanceof String) {
                        if (value.equals(strings[1])) {
                            if (avalue instanceof String) {
                                if (((String) avalue).length() > 0) {
                                    // getObjectType expects an internal or array type name, so the
                                    // annotation's return type must be written that way.
                                    ret = Type.getObjectType((String) avalue);
                                    if (controlFlag) {
                                        break;
                                    }
                                }
                            }
                        }

                        if (value.equals(strings[2])) {
                            if (avalue instanceof List) {
                                List l = (List) avalue;
                                // Sized from the annotation list, not from the declared argument
                                // count.
                                targs = new Type[l.size()];
                                int i = 0;
                                for (Iterator<String> it = l.iterator(); it.hasNext(); ) {
                                    String s = it.next();
                                    // Null or blank entries leave a null slot, which
                                    // computeMethodDescriptor reads as keep-declared.
                                    if (s != null && s.length() > 0) {
                                        targs[i] = Type.getObjectType(s);
                                    }
                                    i++;
                                    if (controlFlag) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (controlFlag) {
                    break;
                }
            }

            if (targs != null || ret != null) {
                // start from the declared signature and override it with the annotated types
                Type mrt = Type.getReturnType(methodNode.desc);
                Type[] mat = Type.getArgumentTypes(methodNode.desc);

                re = new MethodSignature(methodNode.name, mrt, mat);
                if (targs != null) {
                    re.setArgumentTypes(targs);
                }
                if (ret != null) {
                    re.setReturnType(ret);
                }
            }
        } catch (Exception e) {
            log.error(String.format(strings[3], e), e);
            re = null;
        }
        return re;
    }

    /**
     * A one-character input is XORed with 0x49 before being handed to decode; inputs of other
     * lengths pass through unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x49;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then returns the
     * interned result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}

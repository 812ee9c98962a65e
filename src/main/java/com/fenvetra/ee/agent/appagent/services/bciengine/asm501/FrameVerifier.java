/*
 * Checks the type consistency of selected methods of one class, given as raw bytes, by running an
 * ASM Analyzer (a FrameAnalyzer built on this verifier) over them. The class is parsed into a
 * ClassNode on first use, and verifyMethods throws the first AnalyzerException it does not excuse.
 * The analyzer's hierarchy questions (interface, superclass, interfaces, assignability, merge) are
 * answered from ClassMetadata, which the shared ClassInfoFactory looks up through the given
 * loader; getClass throws instead of loading classes by reflection. With debugFrames, the
 * instructions the rule index allows are marked, so that setCurrentNode can record whether a node
 * is marked.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.SimpleVerifier;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodRuleIndex;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassDescriptor;
import com.fenvetra.ee.agent.util.AgentLogger3;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class FrameVerifier extends SimpleVerifier {
    private static final String nullDescriptor;
    private static final Type objectType;
    /**
     * Limit on superclass steps that merge takes before settling on a plain reference value.
     */
    private static final int maxHierarchyDepth = 50;
    private final byte[] classBytes;
    private final ClassLoader loader;
    private final AgentLogger3 logger;
    /**
     * Metadata for the class under check; set by verifyMethods and used in its failure warning.
     */
    private ClassDescriptor classInfo;
    /**
     * Shared factory set by the static initializer and used for every metadata lookup.
     */
    private static ClassInfoFactory infoFactory;
    private ClassNode classNode;
    /**
     * Instructions of the method last prepared by markInsns, mapped to their index among real
     * instructions; null until debugFrames marking runs.
     */
    private Map<AbstractInsnNode, Integer> markedInsns;
    /**
     * Whether the node given to the latest setCurrentNode call is in markedInsns; read by
     * verifyMethods when analysis fails.
     */
    private boolean nodeMarked;
    private static final String[] strings;

    FrameVerifier(byte[] classBytes, ClassLoader loader, AgentLogger3 logger) {
        // Passes null for the current class, superclass and interfaces, since hierarchy questions
        // are answered by the overridden lookups rather than SimpleVerifier's own class data.
        super(Opcodes.ASM9, null, null, null, false);
        this.classBytes = classBytes;
        this.loader = loader;
        this.logger = logger;
    }

    /**
     * Parses classBytes once with no ClassReader flags, so code, frames and debug info stay in the
     * tree; later calls reuse the same ClassNode.
     */
    private ClassNode getClassNode() {
        if (this.classNode == null) {
            ClassReader cr = new ClassReader(this.classBytes);
            this.classNode = new ClassNode();
            cr.accept(this.classNode, 0);
        }
        return this.classNode;
    }

    /**
     * Analyzes the methods with a non-empty body that methodRuleIndex lists under the class name
     * and name plus descriptor; abstract and native methods have no instructions and are passed
     * over. One analyzer serves all methods. A failure is rethrown after a warning naming the
     * method and class, unless debugFrames is on and the node is unmarked, in which case it is
     * only logged and checking goes on.
     */
    void verifyMethods(MethodRuleIndex methodRuleIndex, boolean debugFrames) throws AnalyzerException {
        boolean debug = AgentFlags.debugFlag;
        ClassNode cn = this.getClassNode();
        if (cn.methods != null) {
            // Metadata is fetched only when the class has a methods list; the warning in the outer
            // catch below relies on it.
            this.classInfo = infoFactory.transformObject(cn, this.loader);
            Iterator it = cn.methods.iterator();
            Analyzer analyzer = new FrameAnalyzer(this);
            do {
                if (!it.hasNext()) return;
                MethodNode mn = (MethodNode)it.next();
                if (mn.instructions.size() > 0 && methodRuleIndex.containsMethod(cn.name, mn.name + mn.desc)) {
                    try {
                        if (debugFrames) {
                            // Marking runs before analyze, so markedInsns belongs to this method
                            // while it is analyzed.
                            this.markInsns(mn, methodRuleIndex);
                        }
                        try {
                            analyzer.analyze(cn.name, mn);
                        }
                        catch (AnalyzerException e) {
                            // A failure is excused only in debugFrames mode and only when
                            // nodeMarked is false; otherwise it reaches the outer catch, which
                            // warns and rethrows, ending verification of the class.
                            if (this.nodeMarked || !debugFrames) {
                                throw e;
                            }
                            this.logger.debug(strings[7] + e.toString() + strings[0]);
                        }
                        this.logger.debug(strings[9] + mn.name + strings[2] + mn.desc + strings[6] + cn.name + strings[1]);
                    }
                    catch (AnalyzerException e) {
                        this.logger.warn(strings[3] + e.toString() + strings[5] + mn.name + strings[4] + mn.desc + strings[8] + this.classInfo.getName2());
                        throw e;
                    }
                }
            } while (!debug);
            return;
        }
    }

    /**
     * Numbers real instructions from 0, because idx starts at -1 and is incremented first, and
     * stores those that methodRuleIndex allows at that number. Example: for [label, line number,
     * ALOAD 0, label, ARETURN], ALOAD 0 gets 0 and ARETURN gets 1. A fresh map replaces the one
     * from any earlier method.
     */
    private Map<AbstractInsnNode, Integer> markInsns(MethodNode methodNode, MethodRuleIndex methodRuleIndex) {
        boolean debug = AgentFlags.debugFlag;
        this.markedInsns = new HashMap<AbstractInsnNode, Integer>();
        InsnList insns = methodNode.instructions;
        int idx = -1;
        Iterator it = insns.iterator();
        while (true) {
            if (!it.hasNext()) {
                return this.markedInsns;
            }
            AbstractInsnNode insn = (AbstractInsnNode)it.next();
            // labels (8), frames (14) and line numbers (15) are not counted
            if (insn.getType() != 14 && insn.getType() != 8 && insn.getType() != 15) {
                ++idx;
                if (methodRuleIndex.isAllowed(this.classNode.name, methodNode.name + methodNode.desc, idx)) {
                    this.markedInsns.put(insn, idx);
                }
            }
            if (!debug) continue;
            break;
        }
        return this.markedInsns;
    }

    /**
     * False when no metadata is found, so an unknown type is treated as a class.
     */
    protected boolean isInterface(Type type) {
        boolean isInterface = false;
        ClassMetadata ccc = infoFactory.lookup(type, this.loader);
        if (ccc != null) {
            isInterface = ccc.isInterface();
        }
        return isInterface;
    }

    /**
     * Null when the type has no metadata or its metadata has no super descriptor; merge stops
     * climbing on null.
     */
    protected Type getSuperClass(Type type) {
        Type superType = null;
        ClassMetadata ccc = infoFactory.lookup(type, this.loader);
        if (ccc != null) {
            ClassMetadata superCcc = (ClassMetadata)ccc.getSuperDescriptor();
            superType = superCcc != null ? superCcc.getType() : null;
        }
        return superType;
    }

    @Override
    protected boolean isAssignableFrom(Type type1, Type type2) {
        boolean debug = AgentFlags.debugFlag;
        if (type1.getSort() == 9 || type1.getSort() == 10) {
            if (type2.getSort() != 9 && type2.getSort() != 10) {
                return false;
            }
            boolean result = false;
            result = type1.equals(type2);
            if (!result || debug) {
                if (type1.equals(objectType)) {
                    result = true;
                    if (!debug) return result;
                }
                ClassMetadata ccc1 = infoFactory.lookup(type1, this.loader);
                ClassMetadata ccc2 = infoFactory.lookup(type2, this.loader);
                if (ccc1 != null && ccc2 != null) {
                    result = ccc1.isEnum() || ccc2.isEnum() || ccc1.isOuterOf(ccc2);
                    if (!debug) return result;
                }
                this.logger.debug(strings[11] + type2.toString() + strings[10] + type1.toString() + strings[12] + (ccc1 == null ? type1.toString() : type2.toString()));
                return result;
            }
            return result;
        }
        if (type2.getSort() == 9 || type2.getSort() == 10) return false;
        return super.isAssignableFrom(type1, type2);
    }

    /**
     * Always throws, so any SimpleVerifier path that would load a class by reflection fails with a
     * RuntimeException instead.
     */
    protected Class getClass(Type type) {
        throw new RuntimeException(strings[13]);
    }

    /**
     * Joins the values of a slot where control flow meets. Equal values are kept. If either side
     * has no type or is not a reference, the slot becomes UNINITIALIZED_VALUE, which marks it
     * unusable. When one descriptor equals nullDescriptor, the other side wins; otherwise the
     * assignable side wins, and failing that, the hierarchy of t is climbed.
     */
    public BasicValue merge(BasicValue v, BasicValue w) {
        boolean debug = AgentFlags.debugFlag;
        if (v.equals(w)) return v;
        Type t = v.getType();
        Type u = w.getType();
        if (t == null) return BasicValue.UNINITIALIZED_VALUE;
        if (t.getSort() != 10 && t.getSort() != 9) return BasicValue.UNINITIALIZED_VALUE;
        if (u == null) return BasicValue.UNINITIALIZED_VALUE;
        if (u.getSort() != 10 && u.getSort() != 9) return BasicValue.UNINITIALIZED_VALUE;
        if (nullDescriptor.equals(t.getDescriptor())) {
            return w;
        }
        if (nullDescriptor.equals(u.getDescriptor())) {
            return v;
        }
        if (this.isAssignableFrom(t, u)) {
            return v;
        }
        if (this.isAssignableFrom(u, t)) {
            return w;
        }
        // walk up the hierarchy of t looking for a common supertype with u
        int depth = maxHierarchyDepth;
        while (true) {
            // depth starts at 50 and is decremented before the test, so at most 49 passes run
            // before settling on REFERENCE_VALUE; reaching the top of the hierarchy (t null) gives
            // the same result.
            if (--depth <= 0) return BasicValue.REFERENCE_VALUE;
            if (t == null) {
                return BasicValue.REFERENCE_VALUE;
            }
            // For an interface t, its direct superinterfaces are tried first, and the first one
            // assignable from u becomes the merged type.
            if (this.isInterface(t)) {
                Type[] interfaces = this.getInterfaces(t);
                int i = 0;
                int l = interfaces.length;
                Type iface;
                while (true) {
                    if (i >= l) break;
                    iface = interfaces[i];
                    if (this.isAssignableFrom(iface, u)) {
                        return this.newValue(iface);
                    }
                    ++i;
                    if (!debug) continue;
                    break;
                }
            }
            // Then t moves up to its superclass, and the first superclass assignable from u
            // becomes the merged type.
            if ((t = this.getSuperClass(t)) != null && this.isAssignableFrom(t, u)) {
                return this.newValue(t);
            }
        }
    }

    /**
     * Returns null when the type has no metadata; otherwise returns the types of its direct
     * interfaces in metadata order.
     */
    private Type[] getInterfaces(Type type) {
        boolean debug = AgentFlags.debugFlag;
        Type[] interfaceTypes = null;
        ClassMetadata ccc = infoFactory.lookup(type, this.loader);
        if (ccc != null) {
            ClassMetadata[] ifaces = ccc.getInterfaceInfos();
            interfaceTypes = new Type[ifaces.length];
            int idx = 0;
            do {
                if (idx >= ifaces.length) return interfaceTypes;
                interfaceTypes[idx] = ifaces[idx].getType();
                ++idx;
            } while (!debug);
        }
        return interfaceTypes;
    }

    void setCurrentNode(AbstractInsnNode node) {
        // nodeMarked becomes true only when markInsns stored this node; if no marking has run, it
        // stays false.
        this.nodeMarked = this.markedInsns != null ? this.markedInsns.get(node) != null : false;
    }

    /**
     * A one-character string has its character XOR-ed with a fixed key; longer strings pass
     * through unchanged, and xorDecode then applies its five-key cycle.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length != 1) return chars;
        chars[0] = (char)(chars[0] ^ 108);
        return chars;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5 and interns the result.
     */
    private static String xorDecode(char[] chars) {
        int length = chars.length;
        int i = 0;
        while (length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
            length = chars.length;
        }
        return new String(chars).intern();
    }

    static {
        // Runs before any instance exists and sets nullDescriptor, the strings table of message
        // pieces used in logging and by getClass, objectType and the shared infoFactory.
        nullDescriptor = xorDecode(FrameVerifier.toXorChars(""));
        strings = new String[]{xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars("")), xorDecode(FrameVerifier.toXorChars(""))};
        String objectName = FrameVerifier.xorDecode(FrameVerifier.toXorChars(""));
        // objectType is built only from a non-empty name and is otherwise null, in which case the
        // objectType check in isAssignableFrom never matches.
        objectType = objectName.length() > 0 ? Type.getObjectType(objectName) : null;
        infoFactory = ClassInfoFactory.getInstance();
    }
}

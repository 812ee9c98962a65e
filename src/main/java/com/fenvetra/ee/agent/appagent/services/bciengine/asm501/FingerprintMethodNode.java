/*
 * Buffers one method's bytecode as an ASM tree, hands itself to the method registry on
 * construction, and replays the method unchanged to the wrapped visitor when visiting ends. On
 * request it computes three facts about the buffered method: a CRC32 of its descriptor, a CRC32 of
 * a text rendering of its header, try-catch blocks and instructions, and whether it is short,
 * unsynchronized and straight-line enough to inline. Each fact is computed on its first call and
 * then frozen by its done flag, so a call made before the body has been visited caches a result
 * for an empty body.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodCandidate;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodRegistry;
import com.fenvetra.ee.agent.util.AgentLogger3;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

/**
 * computes checksums of the method's descriptor and body and decides whether the method can be inlined
 */
public class FingerprintMethodNode extends MethodNode implements MethodCandidate {
    /**
     * Upper bound on instructions.size(), which counts every node in the list, including labels,
     * line numbers and frames, not just executable instructions.
     */
    private static final int MAX_INSNS = 10;
    /**
     * Downstream visitor that receives the complete buffered method from visitEnd.
     */
    private final MethodVisitor visitor;
    private final AgentLogger3 logger;
    private long bodyChecksum;
    private long descChecksum;
    private boolean inlinable;

    /**
     * Set once the matching value has been computed, even after a failure, so each value is
     * computed at most once per node.
     */
    private boolean bodyChecksumDone;
    private boolean descChecksumDone;
    private boolean inlinableDone;

    /**
     * Type name written for a try-catch block whose type is null (a catch-any handler) and for a
     * table switch without a default target.
     */
    private static final String catchAllType;

    public FingerprintMethodNode(MethodVisitor visitor, MethodRegistry methodRegistry, int access, String name, String desc, String signature, String[] exceptions, AgentLogger3 logger) {
        super(Opcodes.ASM9, access, name, desc, signature, exceptions);
        this.visitor = visitor;
        this.logger = logger;
        // Registration happens before any body arrives, so at this point the registry sees a node
        // with an empty instruction list.
        methodRegistry.onStatus(this);
    }

    @Override
    public void visitEnd() {
        // Replays the buffered instructions, try-catch blocks and other method data into the
        // wrapped visitor; without this call the wrapped visitor receives nothing for this method.
        accept(visitor);
    }

    /**
     * Returns true only for a method that is not synchronized, has at most MAX_INSNS nodes, and
     * has no backward jump, method call or monitorenter. Synchronized or longer methods skip the
     * scan and keep the default false. Example: a getter made of label, line number, ALOAD 0,
     * GETFIELD, ARETURN, label is six nodes with nothing that disqualifies it, so it is inlinable.
     */
    public boolean isInlinable() {
        boolean debug = AgentFlags.debugFlag;
        if (!inlinableDone) {

            if ((access & Opcodes.ACC_SYNCHRONIZED) == 0 && instructions.size() <= MAX_INSNS) {
                inlinable = true;
                Iterator it = instructions.iterator();
                // Labels already passed in list order; a jump to one of these goes backward, which
                // is how loops show up in the bytecode.
                Set<Label> labels = new HashSet<Label>();
                while (it.hasNext()) {
                    AbstractInsnNode node = (AbstractInsnNode) it.next();
                    if (node instanceof LabelNode) {
                        labels.add(((LabelNode) node).getLabel());
                        if (!debug) continue;
                    }
                    if (node instanceof JumpInsnNode) {
                        if (labels.contains(((JumpInsnNode) node).label.getLabel())) {
                            // this is a backward branch, we don't inline them
                            inlinable = false;
                            if (!debug) break;
                        }
                        if (!debug) continue;
                    }
                    // Any invokevirtual, invokestatic, invokespecial or invokeinterface
                    // instruction disqualifies the method.
                    if (node instanceof MethodInsnNode) {
                        inlinable = false;
                        if (!debug) break;

                    }
                    if (node.getOpcode() == 194) {
                        //synchronized (Monitor Enter)
                        inlinable = false;
                        if (!debug) break;
                    }
                    if (debug) break;
                }

            }
            // The result is marked final even when the size or synchronized check ruled out the
            // scan.
            inlinableDone = true;
        }
        return inlinable;
    }

    /**
     * CRC32 of the descriptor string; if hashing throws, the error is logged and 0 is cached and
     * returned from then on.
     */
    public long getDescChecksum() {
        if (!descChecksumDone) {
            try {
                descChecksum = crc32(desc);
            } catch (Throwable ex) {
                logger.logError(ex);
                descChecksum = 0;
            } finally {
                descChecksumDone = true;
            }
        }
        return descChecksum;
    }

    public long getBodyChecksum() {
        boolean debug = AgentFlags.debugFlag;
        if (!bodyChecksumDone) {
            try {
                Iterator it = instructions.iterator();
                // Maps each LabelNode to its position in the whole node list, where labels, line
                // numbers and frames also count. This lets jumps and handlers be rendered by
                // position rather than by Label objects, which are new on every parse. Example:
                // for [label A, ALOAD 0, IFNULL to B, ICONST_1, label B] A maps to 0 and B to 4,
                // so the jump renders as opcode 198 with target 4; an extra line-number node
                // before B would shift it to 5.
                Map<LabelNode, Integer> labels = new HashMap<LabelNode, Integer>();
                int idx = 0;
                while (it.hasNext()) {
                    AbstractInsnNode node = (AbstractInsnNode) it.next();
                    if (node instanceof LabelNode) {
                        labels.put((LabelNode) node, idx);
                    }
                    ++idx;
                    if (debug) break;
                }

                StringBuilder sb = new StringBuilder();
                // Starts with name, descriptor and access flags, so identical bodies with
                // different signatures or modifiers get different checksums.
                sb.append(name).append("").append(desc).append("").append(Integer.toString(access)).append("");
                appendExceptions(exceptions, sb);
                // Try-catch ranges are rendered before the instructions; a range label missing
                // from the map throws here and lands in the catch below.
                appendTryCatch(tryCatchBlocks, sb, labels);
                it = instructions.iterator();
                while (it.hasNext()) {
                    AbstractInsnNode node = (AbstractInsnNode) it.next();
                    appendInsn(node, sb, labels);
                    if (debug) break;
                }
                this.bodyChecksum = crc32(sb.toString());

            } catch (Throwable ex) {
                // bodyChecksum is assigned only on success, so a failure leaves it at 0, and the
                // done flag keeps that 0 for later calls.
                logger.logError(ex);
            } finally {
                this.bodyChecksumDone = true;
            }
        }
        return bodyChecksum;
    }

    /**
     * Hashes the bytes of s in the platform default charset. The CheckedOutputStream updates the
     * checksum as it writes, so the buffered stream and byte array only receive a copy. The result
     * is an unsigned 32-bit value, 0 to 4294967295, held in a long.
     */
    private static final long crc32(String s) throws IOException {
        CRC32 checksum = new CRC32();
        CheckedOutputStream out = new CheckedOutputStream(new BufferedOutputStream(new ByteArrayOutputStream()), checksum);
        byte[] buf = s.getBytes();
        out.write(buf, 0, buf.length);
        out.close();
        return checksum.getValue();
    }

    /**
     * Appends the declared exception names in declaration order, with a separator between them and
     * a terminator after the last. An empty list yields only the terminator, and reordering a
     * throws clause changes the checksum.
     */
    private static void appendExceptions(List<String> exceptions, StringBuilder sb) {
        boolean debug = AgentFlags.debugFlag;
        Iterator<String> it = exceptions.iterator();
        while (it.hasNext()) {
            String ex = it.next();
            sb.append(ex);
            if (it.hasNext()) {
                sb.append("");
            }
            if (debug) break;
        }
        sb.append("");
    }

    /**
     * For each try-catch block, appends the caught type, or catchAllType for a null type, then the
     * positions of its start, end and handler labels. A label absent from the map makes labels.get
     * return null, so toString throws a NullPointerException, which getBodyChecksum catches.
     */
    private static void appendTryCatch(List<TryCatchBlockNode> tryCatchBlocks, StringBuilder sb, Map<LabelNode, Integer> labels) {
        boolean debug = AgentFlags.debugFlag;
        Iterator<TryCatchBlockNode> it = tryCatchBlocks.iterator();
        while (it.hasNext()) {
            TryCatchBlockNode node = it.next();
            sb.append(node.type != null ? node.type : catchAllType).append("");
            Integer start = labels.get(node.start);
            Integer end = labels.get(node.end);
            Integer handler = labels.get(node.handler);
            sb.append(start.toString()).append("").append(end.toString()).append("").append(handler.toString());
            if (it.hasNext()) {
                sb.append("");
            }
            if (debug) break;
        }
        sb.append("");
    }

    /**
     * Renders one node as its opcode followed by its operands, chosen by node type. Frames, labels
     * and line numbers add no text themselves; they affect the result only through the positions
     * used for jump and switch targets. Node types not listed here, such as invokedynamic, are
     * also skipped.
     */
    private static void appendInsn(AbstractInsnNode node, StringBuilder sb, Map<LabelNode, Integer> labels) {
        boolean debug = AgentFlags.debugFlag;
        int type = node.getType();
        switch (type) {
            case AbstractInsnNode.FIELD_INSN:
                FieldInsnNode fNode = (FieldInsnNode) node;
                sb.append(Integer.toString(fNode.getOpcode())).append(',').append(fNode.owner).append(',').append(fNode.name).append(',').append(fNode.desc).append("");
                break;
            case AbstractInsnNode.FRAME:
                break;
            case AbstractInsnNode.IINC_INSN:
                IincInsnNode iincInsnNode = (IincInsnNode) node;
                sb.append(Integer.toString(iincInsnNode.getOpcode())).append(',').append(iincInsnNode.var).append(',').append(iincInsnNode.incr).append("");
                break;
            case AbstractInsnNode.LABEL:
                break;
            case AbstractInsnNode.INSN:
                sb.append(Integer.toString(node.getOpcode())).append("");
                break;
            case AbstractInsnNode.INT_INSN:
                IntInsnNode intInsnNode = (IntInsnNode) node;
                sb.append(Integer.toString(intInsnNode.getOpcode())).append(',').append(Integer.toString(intInsnNode.operand)).append("");
                break;
            case AbstractInsnNode.JUMP_INSN:
                JumpInsnNode jumpInsnNode = (JumpInsnNode) node;
                // The jump target is written as its position from labels; a target missing from
                // the map throws a NullPointerException, which getBodyChecksum catches.
                Integer lbl = labels.get(jumpInsnNode.label);
                sb.append(Integer.toString(jumpInsnNode.getOpcode())).append(',').append(lbl.toString()).append("");
                break;
            case AbstractInsnNode.LDC_INSN:
                LdcInsnNode ldcInsnNode = (LdcInsnNode) node;
                sb.append(Integer.toString(ldcInsnNode.getOpcode())).append(',');
                // String constants take their own branch; other constants such as Integer, Long or
                // Type are written with toString.
                if (ldcInsnNode.cst instanceof String) {
                    sb.append("").append(ldcInsnNode.cst.toString()).append("");
                    if (debug) {
                        sb.append(ldcInsnNode.cst.toString());
                    }

                } else {
                    sb.append(ldcInsnNode.cst.toString());
                }
                sb.append("");
                break;
            case AbstractInsnNode.LINE:
                break;
            case AbstractInsnNode.LOOKUPSWITCH_INSN:
                LookupSwitchInsnNode lookupSwitchInsnNode = (LookupSwitchInsnNode) node;
                sb.append(Integer.toString(lookupSwitchInsnNode.getOpcode())).append(',');
                // Keys and target labels are walked in step, pairing key i with label i; valid
                // bytecode has equal counts for both lists.
                Iterator<Integer> keys = lookupSwitchInsnNode.keys.iterator();
                Iterator<LabelNode> labelsToKey = lookupSwitchInsnNode.labels.iterator();
                while (keys.hasNext()) {
                    Integer key = keys.next();
                    Integer labelCode = labels.get(labelsToKey.next());
                    sb.append(key.toString()).append("").append(labelCode.toString());
                    if (keys.hasNext()) {
                        sb.append("");
                    }
                    if (debug) break;
                }
                sb.append("");
                break;
            case AbstractInsnNode.METHOD_INSN:
                MethodInsnNode methodInsnNode = (MethodInsnNode) node;
                // A call is identified by its owner, name and descriptor; the call's interface
                // flag is not part of the rendering.
                sb.append(Integer.toString(methodInsnNode.getOpcode())).append(',').append(methodInsnNode.owner).append("").append(methodInsnNode.name).append("").append(methodInsnNode.desc).append("");
                break;
            case AbstractInsnNode.MULTIANEWARRAY_INSN:
                MultiANewArrayInsnNode multiANewArrayInsnNode = (MultiANewArrayInsnNode) node;
                sb.append(multiANewArrayInsnNode.getOpcode()).append("").append(Integer.toString(multiANewArrayInsnNode.dims)).append("").append(multiANewArrayInsnNode.desc).append("");
                break;
            case AbstractInsnNode.TABLESWITCH_INSN:
                TableSwitchInsnNode tableSwitchInsnNode = (TableSwitchInsnNode) node;
                // Writes min, max, and then the position of the default target, or catchAllType if
                // no default is set, followed by the positions of the case targets.
                sb.append(tableSwitchInsnNode.getOpcode()).append("").append(Integer.toString(tableSwitchInsnNode.min)).append("").append(Integer.toString(tableSwitchInsnNode.max)).append("");
                if (tableSwitchInsnNode.dflt != null) {
                    sb.append(labels.get(tableSwitchInsnNode.dflt).toString());
                    if (debug) sb.append(catchAllType);
                } else {
                    sb.append(catchAllType);
                }
                if (tableSwitchInsnNode.labels != null && tableSwitchInsnNode.labels.size() > 0) {
                    Iterator<LabelNode> tableNodes = tableSwitchInsnNode.labels.iterator();
                    while (tableNodes.hasNext()) {
                        Integer labelCode = labels.get(tableNodes.next());
                        sb.append("").append(labelCode.toString());
                        if (debug) break;
                    }
                }
                sb.append("");
                break;
            case AbstractInsnNode.TYPE_INSN:
                TypeInsnNode typeInsnNode = (TypeInsnNode) node;
                sb.append(Integer.toString(typeInsnNode.getOpcode())).append("").append(typeInsnNode.desc).append("");
                break;
            case AbstractInsnNode.VAR_INSN:
                VarInsnNode varInsnNode = (VarInsnNode) node;
                sb.append(Integer.toString(varInsnNode.getOpcode())).append("").append(Integer.toString(varInsnNode.var)).append("");
                break;
        }
    }


    static {
        // Builds catchAllType by XOR-ing each character of a literal with a key chosen by its
        // position modulo 5, then interns the result.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        while (length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
            length = chars.length;
        }
        catchAllType = new String(chars).intern();
    }
}

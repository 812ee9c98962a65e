/*
 * Copies the bytecode of a template method into a list of TemplateInsn, rewriting it on the way,
 * for use at the entry or exit of another method. inline first resets the per-call label and local
 * maps and registers the template's try/catch ranges with the ClassTemplate. It then walks the
 * instructions using the shared cursor insnIndex, and some helpers look ahead or skip nodes with
 * it. Labels get fresh copies, non-argument locals get slots allocated from the ClassTemplate and
 * released in flushLocals, and reads of template parameters become constants from the
 * InlineContext. Static calls on the template class itself may be replaced by loads, stores or
 * stack operations, and a ClassTemplate must be set before inline runs.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.TemplateInsn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cloneable so one parsed template can back several inliners; a clone carries only the method
 * node, method type and argument types, and inline builds its maps.
 */
public class MethodInliner implements Cloneable {
    /**
     * Type recorded for locals touched by ALOAD, ASTORE or RET when remapLocal allocates a slot
     * for them.
     */
    private static final Type objectType = Type.getType(Object.class);
    private final MethodNode methodNode;
    private final TemplateMethod.MethodType methodType;
    /**
     * Argument types parsed from the template's own descriptor; argumentIndex uses them to tell
     * parameter slots from other locals.
     */
    private Type[] argTypes;
    /**
     * Template local slot mapped to its allocated slot in the target; rebuilt on each inline call
     * and handed back by flushLocals at its end.
     */
    private Map<Integer, LocalMapping> localMappings;
    /**
     * Template label mapped to the fresh Label standing for it in this inline run, so jumps,
     * switches, try/catch ranges and emitted labels all agree.
     */
    private Map<Label, LabelMapping> labelMappings;
    /**
     * Cursor into methodNode.instructions shared by collectInstructions and the helpers; nodeAt
     * reads relative to it, and advance or advanceBy make the main loop skip nodes a helper has
     * already consumed.
     */
    private int insnIndex;
    private ClassTemplate context;
    /**
     * Mapped handler labels of the template's try/catch blocks, filled by processTryCatchBlocks
     * before any label is emitted so addLabel can recognise handler entries.
     */
    private Set<Label> handlerLabels;
    /**
     * InlineContext of the current inline call; it is the same object that inline passes on as
     * inlineContext.
     */
    private InlineContext frame;

    /**
     * Argument types are parsed at once; the maps, handler set and frame stay unset until inline.
     */
    MethodInliner(MethodNode methodNode, TemplateMethod.MethodType methodType, ClassTemplate context) {
        this.context = context;
        this.methodNode = methodNode;
        this.methodType = methodType;
        computeArgTypes();
    }

    /**
     * Context, maps, handlerLabels and frame are left null here, so setContext must be called
     * before the clone is inlined.
     */
    private MethodInliner(MethodInliner other) {
        this.methodNode = other.methodNode;
        this.methodType = other.methodType;
        this.argTypes = other.argTypes;
    }

    @Override
    public MethodInliner clone() {
        return new MethodInliner(this);
    }

    private void computeArgTypes() {
        argTypes = Type.getArgumentTypes(methodNode.desc);
    }

    void setContext(ClassTemplate context) {
        this.context = context;
    }

    TemplateInsn[] inline(InlineContext inlineContext) {
        return inline(inlineContext, 0);
    }

    /**
     * Strings matched against call and property names in tryInlineCall and tryInlineGetter.
     */
    private static final String[] stok;

    // string table, XOR-decoded at class load
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        stok = new String[encoded.length];
        // Each character is XORed with a key picked by its position modulo 5, so the key sequence
        // repeats every five characters; each result is interned before being stored.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 80;
                        break;
                    case 1:
                        key = 66;
                        break;
                    case 2:
                        key = 20;
                        break;
                    case 3:
                        key = 13;
                        break;
                    default:
                        key = 95;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            stok[n] = new String(chars).intern();
        }
    }

    /**
     * Order matters: the maps must exist before processTryCatchBlocks calls mapLabel, and handler
     * labels must be known before collectInstructions emits labels. Locals are released only after
     * the whole body is walked, so every allocated slot stays reserved while instructions refer to
     * it.
     */
    TemplateInsn[] inline(InlineContext inlineContext, int depth) {
        this.localMappings = new HashMap<Integer, LocalMapping>();
        this.labelMappings = new HashMap<Label, LabelMapping>();
        this.frame = inlineContext;
        processTryCatchBlocks();
        List<TemplateInsn> insns = collectInstructions(inlineContext);
        TemplateInsn[] rslt = null;
        if (insns != null) {
            rslt = insns.toArray(new TemplateInsn[insns.size()]);
        }
        flushLocals();
        return rslt;
    }

    /**
     * Walks the template once, dispatching on node type; frame, line-number and any other node
     * types emit nothing. For normal or exceptional exit templates whose context reports
     * isInlinable, a start marker comes first.
     */
    private List<TemplateInsn> collectInstructions(InlineContext inlineContext) {
        List<TemplateInsn> insnList = new ArrayList<TemplateInsn>();
        if ((this.methodType == TemplateMethod.MethodType.normalMethodExit
                || this.methodType == TemplateMethod.MethodType.exceptionMethodExit) && inlineContext.isInlinable()) {
            TemplateInsn insn = TemplateInsn.startMarker();
            insnList.add(insn);
        }

        // Helpers may move insnIndex forward, and the loop's increment then steps past the nodes
        // they consumed.
        for (this.insnIndex = 0; this.insnIndex < methodNode.instructions.size(); this.insnIndex++) {
            AbstractInsnNode node = methodNode.instructions.get(this.insnIndex);
            switch (node.getType()) {
                case AbstractInsnNode.LABEL:
                    addLabel((LabelNode) node, insnList);
                    break;
                case AbstractInsnNode.FIELD_INSN:
                    addFieldInsn((FieldInsnNode) node, insnList);
                    break;
                case AbstractInsnNode.IINC_INSN:
                    addIinc((IincInsnNode) node, insnList);
                    break;
                case AbstractInsnNode.INT_INSN:
                    addIntInsn((IntInsnNode) node, insnList);
                    break;
                case AbstractInsnNode.JUMP_INSN:
                    addJump((JumpInsnNode) node, insnList);
                    break;
                case AbstractInsnNode.LDC_INSN:
                    addLdc((LdcInsnNode) node, insnList);
                    break;
                case AbstractInsnNode.LOOKUPSWITCH_INSN:
                    addLookupSwitch((LookupSwitchInsnNode) node, insnList);
                    break;
                case AbstractInsnNode.METHOD_INSN:
                    addMethodInsn((MethodInsnNode) node, insnList, inlineContext);
                    break;
                case AbstractInsnNode.MULTIANEWARRAY_INSN:
                    addMultiANewArray((MultiANewArrayInsnNode) node, insnList);
                    break;
                case AbstractInsnNode.TABLESWITCH_INSN:
                    addTableSwitch((TableSwitchInsnNode) node, insnList);
                    break;
                case AbstractInsnNode.TYPE_INSN:
                    addTypeInsn((TypeInsnNode) node, insnList);
                    break;
                case AbstractInsnNode.VAR_INSN:
                    addVarInsn((VarInsnNode) node, insnList);
                    break;
                case AbstractInsnNode.INSN:
                    addInsn((InsnNode) node, insnList);
                    break;
                case -1:
                case AbstractInsnNode.FRAME:
                case AbstractInsnNode.LINE:
                default:
                    break;
            }
        }
        return insnList;
    }

    /**
     * Mapping start, end and handler here creates the same Label objects that addLabel later
     * emits. Blocks of an exception-exit template go to addLocalVariableRange; all others become
     * try/catch blocks of the ClassTemplate.
     */
    private void processTryCatchBlocks() {
        handlerLabels = new HashSet<Label>();
        for (TryCatchBlockNode tryCatch : methodNode.tryCatchBlocks) {
            Label start = mapLabel(tryCatch.start);
            Label end = mapLabel(tryCatch.end);
            Label handler = mapLabel(tryCatch.handler);
            if (methodType != TemplateMethod.MethodType.exceptionMethodExit) {
                context.addTryCatchBlock(start, end, handler, tryCatch.type);
            } else {
                context.addLocalVariableRange(start, end, handler, tryCatch.type);
            }
            handlerLabels.add(handler);
        }
    }

    /**
     * Returns the node nodeOffset places after the cursor, or null when that position is past the
     * end of the list.
     */
    private AbstractInsnNode nodeAt(int nodeOffset) {
        if (insnIndex + nodeOffset < methodNode.instructions.size()) {
            return methodNode.instructions.get(insnIndex + nodeOffset);
        }
        return null;
    }

    private void advance() {
        advanceBy(1);
    }

    private void advanceBy(int index) {
        insnIndex += index;
    }

    /**
     * In exit templates, a handler label followed directly by ASTORE has that store emitted, with
     * its slot remapped, and then a handler marker, so the marker comes after the caught exception
     * is stored. advance makes the main loop skip the ASTORE.
     */
    private void addLabel(LabelNode node, List<TemplateInsn> insnList) {
        Label label = mapLabel(node);
        TemplateInsn labelInsn = TemplateInsn.label(label);
        insnList.add(labelInsn);

        if ((methodType == TemplateMethod.MethodType.normalMethodExit || methodType == TemplateMethod.MethodType.exceptionMethodExit)
                && handlerLabels.contains(label)) {
            AbstractInsnNode nextNode = nodeAt(1);
            if (nextNode.getOpcode() == Opcodes.ASTORE) {
                advance();
                addVarInsn((VarInsnNode) nextNode, insnList);
                labelInsn = TemplateInsn.handlerMarker();
                insnList.add(labelInsn);
            }
        }
    }

    private void addFieldInsn(FieldInsnNode node, List<TemplateInsn> insnList) {
        TemplateInsn insn = TemplateInsn.fieldInsn(node.getOpcode(), node.owner, node.name, node.desc);
        insnList.add(insn);
    }

    private void addIinc(IincInsnNode node, List<TemplateInsn> insnList) {
        TemplateInsn insn = TemplateInsn.iincInsn(node.var, node.incr);
        insnList.add(insn);
    }

    private void addIntInsn(IntInsnNode node, List<TemplateInsn> insnList) {
        TemplateInsn insn = TemplateInsn.intInsn(node.getOpcode(), node.operand);
        insnList.add(insn);
    }

    private void addJump(JumpInsnNode node, List<TemplateInsn> insnList) {
        // Targets go through mapLabel so they point at the same fresh labels the label nodes
        // produce.
        TemplateInsn insn = TemplateInsn.jumpInsn(node.getOpcode(), mapLabel(node.label));
        insnList.add(insn);
    }

    private void addLdc(LdcInsnNode node, List<TemplateInsn> insnList) {
        TemplateInsn insn = TemplateInsn.ldcInsn(node.cst);
        insnList.add(insn);
    }

    /**
     * Keys are unboxed into an int array and each target label is mapped, keeping order so key i
     * still pairs with label i.
     */
    private void addLookupSwitch(LookupSwitchInsnNode node, List<TemplateInsn> insnList) {
        List<LabelNode> labelNodes = node.labels;
        int[] keys = new int[node.keys.size()];
        int keyIndex = 0;
        for (Integer key : node.keys) {
            keys[keyIndex++] = key;
        }

        Object[] mappedLabels = new Object[labelNodes.size()];
        int index = 0;
        for (LabelNode labelNode : labelNodes) {
            mappedLabels[index++] = mapLabel(labelNode);
        }
        TemplateInsn insn = TemplateInsn.lookupSwitchInsn(mapLabel(node.dflt), keys, mappedLabels);
        insnList.add(insn);
    }

    /**
     * Only static calls whose owner, in dotted form, equals the ClassTemplate's class name are
     * candidates; every other call, and any candidate that tryInlineCall declines, is copied
     * unchanged.
     */
    private void addMethodInsn(MethodInsnNode node, List<TemplateInsn> insnList, InlineContext inlineContext) {
        boolean inlined = false;
        if (node.getOpcode() == Opcodes.INVOKESTATIC
                && node.owner.replace('/', '.').equals(context.getClassName2())) {
            inlined = tryInlineCall(node, insnList, inlineContext);
        }
        if (!inlined) {
            TemplateInsn insn = TemplateInsn.methodInsn(node.getOpcode(), node.owner, node.name, node.desc);
            insnList.add(insn);
        }
    }

    /**
     * Names starting with either of the first two table prefixes are first offered to
     * tryInlineGetter. If it declines, the property name is looked up as a getter of the
     * ClassTemplate: a first-prefix name becomes a load from the getter's slot and any other a
     * store into it, replacing the call with direct slot access. Returns false when nothing
     * matched, so the caller emits the call.
     */
    private boolean tryInlineCall(MethodInsnNode node, List<TemplateInsn> insnList, InlineContext inlineContext) {
        boolean processed = false;
        String methodName = node.name;
        if (methodName.startsWith(stok[0]) || methodName.startsWith(stok[1])) {
            processed = tryInlineGetter(node, insnList, inlineContext);
            if (!processed) {
                String prop = ClassTemplate.propertyNameOf(methodName);
                GetterTemplate getter = context.getGetter(prop);
                if (getter != null) {
                    TemplateInsn insn = null;
                    if (methodName.startsWith(stok[0])) {
                        insn = loadInsn(getter);
                    } else {
                        insn = storeInsn(getter);
                    }
                    if (insn != null) {
                        insnList.add(insn);
                        processed = true;
                    }
                }
            }
        }
        return processed;
    }

    /**
     * Handles first-prefix calls whose property equals one of the table entries by pushing a value
     * from the frame instead of calling. When the return type does not fit, false is returned at
     * once, leaving the call to the getter lookup or to be copied.
     */
    private boolean tryInlineGetter(MethodInsnNode node, List<TemplateInsn> insnList, InlineContext inlineContext) {
        boolean processed = false;
        if (node.name.startsWith(stok[0])) {
            String property = ClassTemplate.propertyNameOf(node.name);
            Type returnType = Type.getReturnType(node.desc);
            if (property.equalsIgnoreCase(stok[3])) {
                if (returnType.getSort() == Type.ARRAY && returnType.getElementType().getClassName().equals(stok[9])) {
                    // A negative slot means no such value is available, so opcode 1, ACONST_NULL
                    // in the JVM, pushes null instead; the result and exception cases below use
                    // the same fallback.
                    int index = frame.getReceiverIndex();
                    if (index >= 0) {
                        TemplateInsn insn = TemplateInsn.varInsn(Opcodes.ALOAD, index);
                        insnList.add(insn);
                    } else {
                        insnList.add(TemplateInsn.insn(1));
                    }
                    processed = true;
                } else {
                    return processed;
                }
            } else if (property.equalsIgnoreCase(stok[2])) {
                if (returnType.getClassName().equals(stok[9])) {
                    int index = frame.getResultIndex();
                    if (index >= 0) {
                        TemplateInsn insn = TemplateInsn.varInsn(Opcodes.ALOAD, index);
                        insnList.add(insn);
                    } else {
                        insnList.add(TemplateInsn.insn(1));
                    }
                    processed = true;
                } else {
                    return processed;
                }
            } else if (property.equalsIgnoreCase(stok[5])) {
                if (returnType.getClassName().equals(stok[8])) {
                    int index = frame.getExceptionIndex();
                    if (index >= 0) {
                        TemplateInsn insn = TemplateInsn.varInsn(Opcodes.ALOAD, index);
                        insnList.add(insn);
                    } else {
                        insnList.add(TemplateInsn.insn(1));
                    }
                    processed = true;
                } else {
                    return processed;
                }
            } else if (property.equalsIgnoreCase(stok[4])) {
                // Instance methods keep the receiver in slot 0; static ones have none, so null is
                // pushed.
                if ((frame.getAccess() & Opcodes.ACC_STATIC) == 0) {
                    insnList.add(TemplateInsn.varInsn(Opcodes.ALOAD, 0));
                } else {
                    insnList.add(TemplateInsn.insn(1));
                }
                processed = true;
            } else if (property.equalsIgnoreCase(stok[6])) {
                // Only a normal exit with a non-void value has a value on the stack to copy.
                if (returnType.equals(Type.VOID_TYPE) || methodType != TemplateMethod.MethodType.normalMethodExit) {
                    return processed;
                }
                // The value on top of the stack is duplicated in place of the call's result,
                // leaving the original beneath it.
                addDup(insnList, returnType);
                processed = true;
            } else if (property.matches(stok[7])) {
                // The characters after the first three give the argument position. Its slot starts
                // at 0 for a static target or 1 otherwise and grows by each earlier argument's
                // size; for an instance target taking (long, int, String), argument 2 sits at 1 +
                // 2 + 1 = 4. Types and access come from the target's context, not the template.
                int argIndex = Integer.parseInt(property.substring(3));
                Type[] argTypes = inlineContext.getArgTypes();
                int access = inlineContext.getAccess();

                // A position at or past the target's argument count leaves the call unhandled.
                if (argTypes != null && argIndex < argTypes.length) {
                    int index = (access & Opcodes.ACC_STATIC) > 0 ? 0 : 1;
                    for (int i = 0; i < argIndex; i++) {
                        index += argTypes[i].getSize();
                    }
                    addLoad(insnList, argTypes[argIndex], index);
                    processed = true;
                }
            }
        }
        return processed;
    }

    /**
     * Int-like sorts share ILOAD, long, float and double each have their own load, and arrays and
     * objects fall to ALOAD.
     */
    private void addLoad(List<TemplateInsn> insnList, Type argType, int index) {
        switch (argType.getSort()) {
            case Type.INT:
            case Type.BOOLEAN:
            case Type.BYTE:
            case Type.CHAR:
            case Type.SHORT: {
                insnList.add(TemplateInsn.varInsn(Opcodes.ILOAD, index));
                break;
            }
            case Type.LONG: {
                insnList.add(TemplateInsn.varInsn(Opcodes.LLOAD, index));
                break;
            }
            case Type.FLOAT: {
                insnList.add(TemplateInsn.varInsn(Opcodes.FLOAD, index));
                break;
            }
            case Type.DOUBLE: {
                insnList.add(TemplateInsn.varInsn(Opcodes.DLOAD, index));
                break;
            }
            default: {
                insnList.add(TemplateInsn.varInsn(Opcodes.ALOAD, index));
            }
        }
    }

    /**
     * Long and double take two stack words, so DUP2 copies such a value whole; every other sort is
     * one word and uses DUP.
     */
    private void addDup(List<TemplateInsn> insnList, Type returnType) {
        TemplateInsn insn;
        switch (returnType.getSort()) {
            case Type.LONG:
            case Type.DOUBLE: {
                insn = TemplateInsn.insn(Opcodes.DUP2);
                break;
            }
            default: {
                insn = TemplateInsn.insn(Opcodes.DUP);
                break;
            }
        }
        insnList.add(insn);
    }

    /**
     * Builds the load matching the getter's type from the getter's slot, with sorts grouped as in
     * addLoad.
     */
    private TemplateInsn loadInsn(GetterTemplate getter) {
        TemplateInsn insn;
        switch (getter.getType().getSort()) {
            case Type.INT:
            case Type.BOOLEAN:
            case Type.BYTE:
            case Type.CHAR:
            case Type.SHORT: {
                insn = TemplateInsn.varInsn(Opcodes.ILOAD, getter.getIndex());
                break;
            }
            case Type.LONG: {
                insn = TemplateInsn.varInsn(Opcodes.LLOAD, getter.getIndex());
                break;
            }
            case Type.FLOAT: {
                insn = TemplateInsn.varInsn(Opcodes.FLOAD, getter.getIndex());
                break;
            }
            case Type.DOUBLE: {
                insn = TemplateInsn.varInsn(Opcodes.DLOAD, getter.getIndex());
                break;
            }
            default: {
                insn = TemplateInsn.varInsn(Opcodes.ALOAD, getter.getIndex());
            }
        }
        return insn;
    }

    /**
     * Store counterpart of loadInsn, writing the top of the stack into the getter's slot.
     */
    private TemplateInsn storeInsn(GetterTemplate getter) {
        TemplateInsn insn;
        switch (getter.getType().getSort()) {
            case Type.INT:
            case Type.BOOLEAN:
            case Type.BYTE:
            case Type.CHAR:
            case Type.SHORT: {
                insn = TemplateInsn.varInsn(Opcodes.ISTORE, getter.getIndex());
                break;
            }
            case Type.LONG: {
                insn = TemplateInsn.varInsn(Opcodes.LSTORE, getter.getIndex());
                break;
            }
            case Type.FLOAT: {
                insn = TemplateInsn.varInsn(Opcodes.FSTORE, getter.getIndex());
                break;
            }
            case Type.DOUBLE: {
                insn = TemplateInsn.varInsn(Opcodes.DSTORE, getter.getIndex());
                break;
            }
            default: {
                insn = TemplateInsn.varInsn(Opcodes.ASTORE, getter.getIndex());
            }
        }
        return insn;
    }

    private void addMultiANewArray(MultiANewArrayInsnNode node, List<TemplateInsn> insnList) {
        TemplateInsn insn = TemplateInsn.multiANewArrayInsn(node.desc, node.dims);
        insnList.add(insn);
    }

    /**
     * A null return, ACONST_NULL then any labels then ARETURN, is removed while its labels are
     * still emitted so jumps to them keep a target. If real code follows the ARETURN a return
     * marker takes its place; one that ends the template adds nothing. A RETURN in an entry
     * template is dropped so it does not return from the method it is inlined into. Every other
     * opcode is copied.
     */
    private void addInsn(InsnNode node, List<TemplateInsn> insnList) {
        boolean handled = false;
        if (node.getOpcode() == Opcodes.ACONST_NULL) {
            int iter = 1;
            AbstractInsnNode next = null;
            while ((next = nodeAt(iter)) != null) {
                if (next instanceof LabelNode) {
                    iter++;
                    continue;
                }
                break;
            }

            // For ACONST_NULL, LABEL, LABEL, ARETURN, iter ends at 3: the labels at offsets 1 and
            // 2 are emitted, advanceBy(3) puts the cursor on the ARETURN, and the loop's increment
            // steps past it.
            if (next instanceof InsnNode && next.getOpcode() == Opcodes.ARETURN) {
                for (int i = 1; i < iter; i++) {
                    addLabel((LabelNode) nodeAt(i), insnList);
                }

                // Skips labels after the ARETURN to see whether any real instruction follows it.
                int after = iter + 1;
                while ((next = nodeAt(after)) != null) {
                    if (next instanceof LabelNode) {
                        after++;
                        continue;
                    }
                    break;
                }

                if (next != null) {
                    addMarker(insnList);
                }

                advanceBy(iter);
                handled = true;
            }
        }

        if (node.getOpcode() == Opcodes.RETURN && this.methodType == TemplateMethod.MethodType.methodEntry) {
            handled = true;
        }

        if (!handled) {
            TemplateInsn insn = TemplateInsn.insn(node.getOpcode());
            insnList.add(insn);
        }
    }

    private void addMarker(List<TemplateInsn> insnList) {
        TemplateInsn insn = TemplateInsn.returnMarker();
        insnList.add(insn);
    }

    /**
     * Each case label is mapped in order, plus the default; min and max pass through unchanged.
     */
    private void addTableSwitch(TableSwitchInsnNode node, List<TemplateInsn> insnList) {
        Object[] mappedLabels = new Object[node.labels.size()];
        int index = 0;
        for (LabelNode label : node.labels) {
            mappedLabels[index++] = mapLabel(label);
        }
        Label dflt = mapLabel(node.dflt);
        TemplateInsn insn = TemplateInsn.tableSwitchInsn(node.min, node.max, dflt, mappedLabels);
        insnList.add(insn);
    }

    private void addTypeInsn(TypeInsnNode node, List<TemplateInsn> insnList) {
        TemplateInsn insn = TemplateInsn.typeInsn(node.getOpcode(), node.desc);
        insnList.add(insn);
    }

    /**
     * Locals that are not template arguments get slots from remapLocal, typed by opcode; an opcode
     * outside the list keeps its original slot. Argument reads are replaced by the value
     * getContextValue supplies for that argument's name, the method type and the argument type.
     */
    private void addVarInsn(VarInsnNode node, List<TemplateInsn> insnList) {
        final int index = node.var;
        int argIndex = argumentIndex(index);
        if (argIndex < 0) {
            Type localType = null;
            switch (node.getOpcode()) {
                case Opcodes.ALOAD:
                case Opcodes.ASTORE:
                case Opcodes.RET:
                    localType = objectType;
                    break;
                case Opcodes.ILOAD:
                case Opcodes.ISTORE:
                    localType = Type.INT_TYPE;
                    break;
                case Opcodes.FLOAD:
                case Opcodes.FSTORE:
                    localType = Type.FLOAT_TYPE;
                    break;
                case Opcodes.DLOAD:
                case Opcodes.DSTORE:
                    localType = Type.DOUBLE_TYPE;
                    break;
                case Opcodes.LLOAD:
                case Opcodes.LSTORE:
                    localType = Type.LONG_TYPE;
                    break;
                default:
                    localType = null;
            }
            int local = localType != null ? remapLocal(index, localType) : index;
            TemplateInsn insn = TemplateInsn.varInsn(node.getOpcode(), local);
            insnList.add(insn);
        } else {
            // Null when the template has no local variable table or no entry for this slot.
            String loc = localName(argIndex);
            Object argVal = frame.getContextValue(argIndex, loc, methodType, argTypes[argIndex]);
            TemplateInsn insn;
            // Any Number is pushed via its intValue, and a Boolean as 1 or 0, so true pushes 1.
            if (argVal instanceof Number) {
                insn = TemplateInsn.ldcInsn(((Number) argVal).intValue());
                insnList.add(insn);
                return;
            }
            if (argVal instanceof Boolean) {
                int codes = ((Boolean) argVal).booleanValue() ? 1 : 0;
                insn = TemplateInsn.ldcInsn(codes);
                insnList.add(insn);
                return;
            }
            if (argVal instanceof String) {
                insn = TemplateInsn.ldcInsn(argVal);
                insnList.add(insn);
                return;
            }
            // With no constant, array and object arguments become null (opcode 1, ACONST_NULL) and
            // all other sorts opcode 3, which the JVM defines as ICONST_0.
            if (argTypes[argIndex].getSort() == Type.ARRAY || argTypes[argIndex].getSort() == Type.OBJECT) {
                insnList.add(TemplateInsn.insn(1));
                return;
            }
            insn = TemplateInsn.insn(3);
            insnList.add(insn);
        }
    }

    /**
     * Returns the name of the first local variable entry using this slot.
     */
    private String localName(int index) {
        String loc = null;
        List<LocalVariableNode> vars = methodNode.localVariables;
        if (vars != null) {
            for (LocalVariableNode node : vars) {
                if (node.index == index) {
                    loc = node.name;
                    break;
                }
            }
        }
        return loc;
    }

    /**
     * Allocates a target slot the first time a template slot is seen and reuses it afterwards, so
     * loads and stores of one slot stay together. The map is keyed by slot alone, so the type seen
     * on first use is what gets allocated and later released.
     */
    private int remapLocal(int slot, Type type) {
        LocalMapping local = localMappings.get(slot);
        if (local == null) {
            int mapped = context.allocateLocal(type);
            local = new LocalMapping(slot, type);
            local.setMappedIndex(mapped);
            localMappings.put(slot, local);
            return mapped;
        }
        return local.getMappedIndex();
    }

    /**
     * Hands every allocated slot back to the ClassTemplate with the type it was allocated for.
     */
    private void flushLocals() {
        for (LocalMapping local : localMappings.values()) {
            context.releaseLocal(local.getMappedIndex(), local.getType());
        }
    }

    /**
     * Gives each template label one fresh Label per inline call; because inline rebuilds the map,
     * inlining the same template twice yields distinct labels.
     */
    private Label mapLabel(LabelNode labelNode) {
        Label original = labelNode.getLabel();
        LabelMapping mapping = labelMappings.get(original);
        if (mapping == null) {
            mapping = new LabelMapping(original);
            Label mapped = new Label();
            mapping.setMapped(mapped);
            labelMappings.put(original, mapping);
            return mapped;
        }
        return mapping.getMapped();
    }

    /**
     * Returns the position of the first argument whose start offset is at or beyond var, or -1
     * when var lies past all arguments. Offsets start at 0 for a static template or 1 otherwise
     * and grow by each argument's size. For an instance template taking (int, long, Object), slot
     * 1 gives 0, slot 2 gives 1, slot 4 gives 2 and slot 5 gives -1.
     */
    private int argumentIndex(int var) {
        int index = -1;
        if (argTypes.length > 0) {
            int idx = 0;
            int sidx = (methodNode.access & Opcodes.ACC_STATIC) > 0 ? 0 : 1;
            while (sidx < var && idx < argTypes.length) {
                sidx += argTypes[idx++].getSize();
            }

            if (idx < argTypes.length) {
                index = idx;
            }
        }
        return index;
    }

}

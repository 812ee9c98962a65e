/*
 * Wraps each ASM MethodVisitor instruction call in a small object, so that template code can be
 * recorded once and replayed into an instrumented method later. Each factory captures its
 * arguments in an anonymous subclass, and accept sends the instruction to the visitor it is given.
 * The end label passed to accept marks the position just after the inlined code, and only
 * returnMarker reads it. Labels given to the factories are emitted as they are, so callers must
 * pass labels that belong to the target method.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * One instruction of inlined template code. Markers emit nothing, except the return marker,
 * which leaves the inlined code by a jump to its end.
 */
public abstract class TemplateInsn {

    /**
     * Called once per instruction, in sequence order; end must be a label that the caller places
     * after the last inlined instruction.
     */
    abstract void accept(MethodVisitor mv, Label end);

    public static TemplateInsn insn(final int opcode) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                mv.visitInsn(opcode);
            }
        };
    }

    public static TemplateInsn varInsn(final int opcode, final int var) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                mv.visitVarInsn(opcode, var);
            }
        };
    }

    public static TemplateInsn intInsn(final int opcode, final int operand) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                mv.visitIntInsn(opcode, operand);
            }
        };
    }

    public static TemplateInsn iincInsn(final int var, final int incr) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                mv.visitIincInsn(var, incr);
            }
        };
    }

    public static TemplateInsn typeInsn(final int opcode, final String type) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                mv.visitTypeInsn(opcode, type);
            }
        };
    }

    public static TemplateInsn fieldInsn(final int opcode, final String owner, final String name, final String desc) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                mv.visitFieldInsn(opcode, owner, name, desc);
            }
        };
    }

    public static TemplateInsn methodInsn(final int opcode, final String owner, final String name, final String desc) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                // The interface flag passed to ASM is derived from the opcode alone: it is true
                // only for INVOKEINTERFACE, and every other opcode is emitted with false.
                mv.visitMethodInsn(opcode, owner, name, desc, opcode == Opcodes.INVOKEINTERFACE);
            }
        };
    }

    public static TemplateInsn jumpInsn(final int opcode, final Label label) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                mv.visitJumpInsn(opcode, label);
            }
        };
    }

    public static TemplateInsn label(final Label label) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                mv.visitLabel(label);
            }
        };
    }

    public static TemplateInsn ldcInsn(final Object cst) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                mv.visitLdcInsn(cst);
            }
        };
    }

    public static TemplateInsn tableSwitchInsn(final int min, final int max, final Label dflt, final Object[] labels) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                // The labels arrive as Object[] and are copied into a Label[] by toLabels on each
                // emission; an element that is not a Label makes the copy throw
                // ArrayStoreException.
                mv.visitTableSwitchInsn(min, max, dflt, toLabels(labels));
            }
        };
    }

    public static TemplateInsn lookupSwitchInsn(final Label dflt, final int[] keys, final Object[] labels) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                mv.visitLookupSwitchInsn(dflt, keys, toLabels(labels));
            }
        };
    }

    public static TemplateInsn multiANewArrayInsn(final String desc, final int dims) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                mv.visitMultiANewArrayInsn(desc, dims);
            }
        };
    }

    /**
     * Pushes a constant: null, an int (in the shortest form) or an LDC constant.
     */
    public static TemplateInsn constant(final Object value) {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                // A null value is the only case that emits ACONST_NULL; every other value is
                // examined by its type.
                if (value == null) {
                    mv.visitInsn(Opcodes.ACONST_NULL);
                } else if (value instanceof Integer) {
                    int v = (Integer) value;
                    // ICONST_M1 through ICONST_5 are consecutive opcodes, so ICONST_0 + v selects
                    // the right one: v = -1 gives ICONST_M1 and v = 3 gives ICONST_3.
                    if (v >= -1 && v <= 5) {
                        mv.visitInsn(Opcodes.ICONST_0 + v);
                    } else if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
                        mv.visitIntInsn(Opcodes.BIPUSH, v);
                    } else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
                        mv.visitIntInsn(Opcodes.SIPUSH, v);
                    } else {
                        // Larger ints, such as 100000, go through the constant pool.
                        mv.visitLdcInsn(value);
                    }
                } else {
                    // Values of any other type, such as Long, Double or String, are pushed with
                    // LDC, and ASM chooses the constant pool form.
                    mv.visitLdcInsn(value);
                }
            }
        };
    }

    /** Start of the exit code of a template. */
    public static TemplateInsn startMarker() {
        // Emits nothing; only its position within the instruction sequence carries meaning.
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
            }
        };
    }

    /** Follows the store of the caught exception in a handler of the template. */
    public static TemplateInsn handlerMarker() {
        // Emits nothing, like startMarker; it marks the point right after the handler's exception
        // store.
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
            }
        };
    }

    /** An early return of the template: continues after the inlined code. */
    public static TemplateInsn returnMarker() {
        return new TemplateInsn() {
            void accept(MethodVisitor mv, Label end) {
                // Jumping to end makes an early return skip the rest of the inlined code instead
                // of returning from the instrumented method.
                mv.visitJumpInsn(Opcodes.GOTO, end);
            }
        };
    }

    /**
     * Copies the labels element by element into a new array, so the captured Object[] is never
     * handed to ASM.
     */
    private static Label[] toLabels(Object[] labels) {
        Label[] result = new Label[labels.length];
        System.arraycopy(labels, 0, result, 0, labels.length);
        return result;
    }
}

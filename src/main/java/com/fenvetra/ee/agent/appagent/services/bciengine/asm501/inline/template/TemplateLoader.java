package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.ValueLoader;

/**
 * The local behind a template accessor: it starts with the default value of its type
 * and lives from the entry to the exit code of the instrumented method.
 */
class TemplateLoader extends ValueLoader {
    private final Type type;

    TemplateLoader(ClassTemplate template, Type type, InlineContext context, String name) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * Pushes the initial value of the local.
     */
    public void load(MethodVisitor mv) {
        // Long and double take two stack slots; a single LCONST_0 or DCONST_0 fills both.
        switch (type.getSort()) {
            // Void pushes nothing.
            case Type.VOID:
                break;
            case Type.LONG:
                mv.visitInsn(Opcodes.LCONST_0);
                break;
            case Type.FLOAT:
                mv.visitInsn(Opcodes.FCONST_0);
                break;
            case Type.DOUBLE:
                mv.visitInsn(Opcodes.DCONST_0);
                break;
            case Type.OBJECT:
            case Type.ARRAY:
                mv.visitInsn(Opcodes.ACONST_NULL);
                break;
            // Boolean, byte, char, short and int are all ints on the operand stack, so ICONST_0
            // serves each of them.
            default:
                mv.visitInsn(Opcodes.ICONST_0);
        }
    }
}

/*
 * Callback contract that receives a type name, variable, constant and method-call instructions,
 * and reports whether it is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface BytecodeVisitor {
    void visitTypeName(String cName);

    boolean isEnabled();

    void visitVarInsn(int opcode, int argIndex);

    void visitLdcInsn(Object constant);

    void visitMethodInsn(int mask, String type, String sig, String resolve);
}

/*
 * Copies five JVM opcode constants from ASM's Opcodes into final fields on one shared instance, so
 * instrumentation code can read them without referring to ASM directly.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.objectweb.asm.Opcodes;

public class BytecodeOpcodes {

    public final int invokeInterfaceOp = invokeInterfaceCode();
    public final int getStaticOp = getStaticCode();
    public final int aloadOp = aloadCode();
    public final int invokeStaticOp = invokeStaticCode();
    public final int invokeVirtualOp = invokeVirtualCode();

    /**
     * Created at class load; its constructor has already set all five opcode fields.
     */
    private static final BytecodeOpcodes instance = new BytecodeOpcodes();

    public static BytecodeOpcodes getInstance() {
        return instance;
    }

    /**
     * These helpers only feed the opcode fields above.
     */
    private static int invokeInterfaceCode() {
        return Opcodes.INVOKEINTERFACE;
    }

    private static int getStaticCode() {
        return Opcodes.GETSTATIC;
    }

    private static int aloadCode() {
        return Opcodes.ALOAD;
    }

    private static int invokeStaticCode() {
        return Opcodes.INVOKESTATIC;
    }

    private static int invokeVirtualCode() {
        return Opcodes.INVOKEVIRTUAL;
    }
}

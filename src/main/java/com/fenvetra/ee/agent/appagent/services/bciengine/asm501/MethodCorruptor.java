package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.util.AgentLogger3;

/**
 * Puts invalid code at the start of a method, so that the engine's handling of
 * classes that fail verification can be tested.
 */
class MethodCorruptor extends MethodVisitor
{
	enum CorruptionType
	{
		/** pops from the empty operand stack */
		STACK_UNDERFLOW,
		/** applies an int instruction to a reference */
		TYPE_MISMATCH
	}

	private final String methodName;
	private final CorruptionType type;
	private final AgentLogger3 logger;
	private final CorruptingClassVisitor owner;

	MethodCorruptor( String methodName, CorruptionType type, MethodVisitor mv, AgentLogger3 logger, CorruptingClassVisitor owner)
	{
		super(Opcodes.ASM9, mv);
		this.methodName = methodName;
		this.type = type;
		this.logger = logger;
		this.owner = owner;
	}

	static CorruptionType parseCorruptionType( String name)
	{
		for (CorruptionType t : CorruptionType.values())
		{
			// The match ignores case and surrounding spaces, and unknown names give null. A null
			// name throws a NullPointerException.
			if (t.name().equalsIgnoreCase( name.trim())) return t;
		}
		return null;
	}

	@Override
	public void visitCode()
	{
		super.visitCode();
		// With no owner the class part of the message is empty.
		if (logger != null) logger.log( type + " in " + (owner != null ? owner.getClassName() : "") + "." + methodName);
		switch (type)
		{
		case STACK_UNDERFLOW:
			// The operand stack is empty at method entry, so this pop underflows.
			super.visitInsn( Opcodes.POP);
			break;
		case TYPE_MISMATCH:
			// INEG gets a null reference where an int is required. The POP then empties the stack
			// again.
			super.visitInsn( Opcodes.ACONST_NULL);
			super.visitInsn( Opcodes.INEG);
			super.visitInsn( Opcodes.POP);
			break;
		}
	}
}

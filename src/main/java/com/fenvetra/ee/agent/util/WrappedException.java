package com.fenvetra.ee.agent.util;

/**
 * A failure while evaluating an ExpressionTemplate. Whether the template failed before is not kept.
 */
public class WrappedException extends Exception 
{
	public WrappedException(Throwable cause) 
	{
		// The message becomes cause.toString(), or null when the cause is null.
		super(cause);
	}

	public void setRepeated(boolean repeated) 
	{
	}
}

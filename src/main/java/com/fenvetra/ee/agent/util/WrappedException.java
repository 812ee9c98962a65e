package com.fenvetra.ee.agent.util;

/**
 * A failure while evaluating an ExpressionTemplate; repeated when the template has failed before.
 */
public class WrappedException extends Exception 
{
	private boolean repeated;

	public WrappedException(Throwable cause) 
	{
		super(cause);
	}

	public void setRepeated(boolean repeated) 
	{
		this.repeated = repeated;
	}
}

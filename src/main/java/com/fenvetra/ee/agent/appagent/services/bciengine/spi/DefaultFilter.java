/*
 * Match rule that accepts every class on both check paths; all instances are equal to one another
 * and share one hash taken from the class name, so any two are interchangeable as map keys.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class DefaultFilter extends AbstractMatchRule
{
	@Override
	public boolean matches(ClassContext ctx, ClassContext2 clc)
	{
		return true;
	}

	@Override
	public boolean matchesCheck(ClassContext ctx, ClassContext2 clc)
	{
		return true;
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && (o instanceof DefaultFilter);
	}

	@Override
	public int hashCode()
	{
		return DefaultFilter.class.getName().hashCode();
	}
}

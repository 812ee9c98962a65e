/*
 * Accepts exactly the ints the wrapped IntFilter2 rejects, and keeps a reference to its owning
 * AbstractIndexSet.
 */
package com.fenvetra.ee.agent.util;

class InvertedIntFilter implements IntFilter2 
{
	final IntFilter2 inner;
	final AbstractIndexSet owner;
	InvertedIntFilter(AbstractIndexSet owner,IntFilter2 filter) 
	{
		this.owner=owner;
		inner = filter;
	}
	public boolean accepts(int i) 
	{
		return !inner.accepts(i);
	}
}

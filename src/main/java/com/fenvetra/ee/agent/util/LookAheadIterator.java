/*
 * Base iterator whose subclasses supply computeNext, which returns the next element or calls
 * endOfData; hasNext fetches at most one element ahead and holds it until next returns it.
 */
package com.fenvetra.ee.agent.util;

import java.util.Iterator;

abstract class LookAheadIterator<E> implements Iterator<E> 
{
		
	private static final int STATE_NOT_READY = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_DONE = 2;

	private int state = STATE_NOT_READY;
	private E nextValue;

	public boolean hasNext() 
	{
		if (state == STATE_NOT_READY) 
		{
			// READY is set before computeNext so that an endOfData call inside it can switch the
			// state to DONE, after which hasNext stays false.
			state  = STATE_READY;
			nextValue = computeNext();
		}
		return state == STATE_READY;
	}

	public E next() 
	{
		if (!hasNext()) 
		{
			throw new java.util.NoSuchElementException();
		}

		state = STATE_NOT_READY;
		return nextValue;
	}

	public void remove() 
	{
		throw new UnsupportedOperationException();
	}

	protected abstract E computeNext();

	protected final void endOfData() 
	{
		state = STATE_DONE;
	}
}

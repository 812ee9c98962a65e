/*
 * Callback that receives int values one at a time through accept.
 */
package com.fenvetra.ee.agent.util;

public interface IntSink 
{
	public void accept(int value);
}

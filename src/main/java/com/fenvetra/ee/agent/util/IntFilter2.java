/*
 * Predicate that decides through accepts whether an int value passes.
 */
package com.fenvetra.ee.agent.util;

public interface IntFilter2 {
	boolean accepts(int i);
}

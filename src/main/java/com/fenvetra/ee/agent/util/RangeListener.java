/*
 * Callback that receives a range as its start and startPlus values.
 */
package com.fenvetra.ee.agent.util;

public interface RangeListener {
	
	void onRange(long start, long startPlus);

}

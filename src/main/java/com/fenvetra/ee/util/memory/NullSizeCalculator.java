/*
 * Reports a size of zero for any root without walking or inspecting its object graph.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.Logger2;

import java.lang.instrument.Instrumentation;

public class NullSizeCalculator extends SizeCalculator {

	public NullSizeCalculator(final Instrumentation inst, final Logger2 log) {
		super(inst, log);
	}

	@Override
	protected long computeSize() {
		return 0;
	}
}

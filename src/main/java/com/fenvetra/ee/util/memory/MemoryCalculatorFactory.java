package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.Logger2;

import java.lang.instrument.Instrumentation;

/**
 * Makes the size calculator of a given type.
 */
public class MemoryCalculatorFactory {

	public enum CalculatorType {
		/** field layout estimate, aligned to 8 bytes */
		ADVANCED,
		/** Instrumentation.getObjectSize over the reachable graph */
		GRAPH,
		/** no sizing */
		NONE
	}

	public static SizeCalculator create(final CalculatorType type, final Instrumentation inst, final Logger2 log) {
		// A null type throws NullPointerException here; NONE and any other type get the
		// NullSizeCalculator.
		switch (type) {
		case ADVANCED:
			return new AlignedSizeCalculator(inst, log);
		case GRAPH:
			return new GraphSizeCalculator(inst, log);
		default:
			return new NullSizeCalculator(inst, log);
		}
	}
}

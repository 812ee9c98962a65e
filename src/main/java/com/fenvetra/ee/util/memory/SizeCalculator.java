package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.Logger2;

import java.lang.instrument.Instrumentation;

/**
 * Computes the size in bytes of the object graph reachable from {@link #root}.
 */
public abstract class SizeCalculator {

	/** The object whose graph is measured; set before each {@link #computeSize()}. */
	protected Object root;

	protected final Logger2 logger;

	/** Gives the shallow size of single objects. */
	protected final Instrumentation objectSizer;

	/** How many class levels (the class and its superclasses) of an object are searched for references. */
	protected int maxDepth = Integer.MAX_VALUE;

	/**
	 * MemoryCalculator sets root and clears it afterwards while holding this object's monitor, so
	 * one sizing runs at a time per calculator.
	 */
	protected SizeCalculator(final Instrumentation inst, final Logger2 log) {
		this.objectSizer = inst;
		this.logger = log;
	}

	/** The size in bytes of the graph reachable from the root. */
	protected abstract long computeSize();
}

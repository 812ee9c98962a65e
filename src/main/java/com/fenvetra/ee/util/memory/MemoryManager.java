/*
 * Builds one MemoryCalculator from the factory for a calculator type and later swaps only its size
 * calculator. Listeners, threshold, and pause and failure state therefore survive a type change.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.agent.util.LoggerAdapter;

import java.lang.instrument.Instrumentation;

/**
 * Owns the memory calculator and switches its size calculator type.
 */
public class MemoryManager {
	private final Instrumentation inst;
	private final LoggerAdapter logger;
	private final MemoryCalculator calculator;

	public MemoryManager(final Instrumentation inst, final LoggerAdapter logger,
			final MemoryCalculatorFactory.CalculatorType type) {
		this.inst = inst;
		this.logger = logger;
		this.calculator = new MemoryCalculator(MemoryCalculatorFactory.create(type, inst, logger), logger);
	}

	public MemoryCalculator getCalculator() {
		return calculator;
	}

	public void setCalculatorType(final MemoryCalculatorFactory.CalculatorType type) {
		// A sizing in progress finishes on the old instance, and a calculator already marked
		// failed stays failed after the swap.
		calculator.setSizeCalculator(MemoryCalculatorFactory.create(type, inst, logger));
	}
}

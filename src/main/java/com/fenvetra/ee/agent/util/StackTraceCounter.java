package com.fenvetra.ee.agent.util;

/**
 * A metric kept by a MetricRegistry per reflected type.
 */
public interface StackTraceCounter {
}

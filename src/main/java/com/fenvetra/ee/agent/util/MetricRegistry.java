/*
 * Switchable registry of StackTraceCounter metrics keyed by reflected type, offering lookup,
 * lookup-or-create, a map of all metrics, and reset.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.reflect.ReflectedType;

import java.util.Map;

public interface MetricRegistry {

	boolean isEnabled();
	
	void setEnabled(boolean enabled);
	
	StackTraceCounter getMetric(ReflectedType type);
	StackTraceCounter getOrCreateMetric(ReflectedType type);
	Map<ReflectedType, StackTraceCounter> getMetrics();
	void reset();

}

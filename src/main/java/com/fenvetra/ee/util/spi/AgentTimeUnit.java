/*
 * Wraps two java.util.concurrent TimeUnit constants so callers can turn durations into
 * nanoseconds.
 */
package com.fenvetra.ee.util.spi;

import java.util.concurrent.TimeUnit;

public enum AgentTimeUnit {
	MILLISECONDS(TimeUnit.MILLISECONDS), SECONDS(TimeUnit.SECONDS);

	private final TimeUnit unit;

	private AgentTimeUnit(TimeUnit unit) {
		this.unit = unit;
	}

	public long toNanos(long duration) {
		return unit.toNanos(duration);
	}
}

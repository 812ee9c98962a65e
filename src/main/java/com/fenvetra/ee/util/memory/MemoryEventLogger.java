/*
 * Turns calculator events into log lines: an oversized object becomes a warning carrying its name,
 * size, threshold and the logs directory, and a status change becomes an info line showing both
 * flags.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.agent.util.LoggerAdapter;

/**
 * Logs memory threshold and calculator status events.
 */
public class MemoryEventLogger implements MemoryThresholdListener, MemoryStatusListener {
	private final LoggerAdapter logger;
	private final String logsDir;

	public MemoryEventLogger(final LoggerAdapter logger, final String logsDir) {
		this.logger = logger;
		this.logsDir = logsDir;
	}

	public void thresholdExceeded(final String name, final long size, final int threshold) {
		logger.warn(name + " size " + size + " > threshold " + threshold + " (logs: " + logsDir + ")");
	}

	public void statusChanged(final boolean paused, final boolean failed) {
		logger.info("memory calculator paused=" + paused + " failed=" + failed);
	}
}

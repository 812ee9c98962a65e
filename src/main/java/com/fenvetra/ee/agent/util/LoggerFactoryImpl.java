package com.fenvetra.ee.agent.util;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.DefaultRepositorySelector;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Helps with the creation of log manager loggers.
 * 
 * 
 */
public class LoggerFactoryImpl implements LoggerFactory {

	public Logger makeNewLoggerInstance(String name) {
		return new AgentLogger(name);
	}

	/**
	 * Makes the loggers log4j creates from now on AgentLoggers, keeping the root logger and its appenders.
	 */
	public static void install() {
		final LoggerFactory factory = new LoggerFactoryImpl();
		Hierarchy hierarchy = new Hierarchy(LogManager.getRootLogger()) {
			@Override
			public Logger getLogger(String name) {
				return getLogger(name, factory);
			}
		};
		LogManager.setRepositorySelector(new DefaultRepositorySelector(hierarchy), null);
	}
}

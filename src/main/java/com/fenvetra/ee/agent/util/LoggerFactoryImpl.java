package com.fenvetra.ee.agent.util;

import org.apache.log4j.Logger;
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
}

/*
 * Forwards each Logger2 call to the wrapped log4j logger at the same level, with or without a
 * throwable. The is-enabled checks ask log4j directly, so callers can skip building messages that
 * would be dropped. The field is protected so subclasses can log through the same logger.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.Logger2;
import org.apache.log4j.Logger;

/**
 * The agent's Logger2 over a log4j logger.
 */
public class LoggerAdapter implements Logger2 {

    protected final Logger logger;

    public LoggerAdapter(Logger logger) {
        this.logger = logger;
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void debug(String msg, Throwable t) {
        logger.debug(msg, t);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public void fatal(String msg) {
        logger.fatal(msg);
    }

    public void fatal(String msg, Throwable t) {
        logger.fatal(msg, t);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    public void trace(String msg) {
        logger.trace(msg);
    }

    public void trace(String msg, Throwable t) {
        logger.trace(msg, t);
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    /**
     * These checks follow the wrapped logger's effective level, so changes to the log4j
     * configuration show up here at once.
     */
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }
}

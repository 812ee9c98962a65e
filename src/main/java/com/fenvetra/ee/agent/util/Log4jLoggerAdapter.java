package com.fenvetra.ee.agent.util;

import org.apache.log4j.Logger;

/**
 * A log4j adapter whose debug lines go out within the rate limit of RateLimitedLogger.
 */
public class Log4jLoggerAdapter extends RateLimitedLogger {

    public Log4jLoggerAdapter(Logger logger) {
        super(logger);
    }
}

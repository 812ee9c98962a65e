package com.fenvetra.ee.util.logging;

/** The logger used before the agent's logging is configured: warnings and worse go to standard error. */
public class DefaultLogger2 extends StreamLogger {
    public DefaultLogger2(final String name) {
        super(name, System.err);
        // WARN, ERROR and FATAL pass; TRACE, DEBUG and INFO are dropped.
        setLevel(LogLevel.WARN);
    }
}

/*
 * Implements Logger by writing each message that passes the threshold as one line of level, name
 * and text, followed by the throwable's stack trace if one is given, to a PrintStream. A volatile
 * threshold filters by LogLevel ordinal, and every level method goes through log. The default
 * threshold is INFO and the default stream is System.out.
 */
package com.fenvetra.ee.util.logging;

import java.io.PrintStream;

/** Writes each message as one line, with its level and name, to a print stream. */
public class StreamLogger implements Logger {
    private final String name;
    private final PrintStream out;
    /**
     * Volatile, so setLevel takes effect on other threads' next call.
     */
    private volatile LogLevel threshold = LogLevel.INFO;

    public StreamLogger(final String name) {
        this(name, System.out);
    }

    public StreamLogger(final String name, final PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public void setLevel(final LogLevel level) {
        this.threshold = level;
    }

    protected void log(final LogLevel level, final String msg, final Throwable t) {
        // Example: with threshold WARN (ordinal 3), debug (1) is dropped and error (4) is printed.
        if (level.ordinal() < threshold.ordinal()) {
            return;
        }
        // Locking the stream keeps a message and its stack trace together against other writers
        // that lock the same stream.
        synchronized (out) {
            out.println(level + " " + name + " " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
        }
    }

    public void debug(final String msg) { log(LogLevel.DEBUG, msg, null); }

    public void debug(final String msg, final Throwable t) { log(LogLevel.DEBUG, msg, t); }

    public void error(final String msg) { log(LogLevel.ERROR, msg, null); }

    public void error(final String msg, final Throwable t) { log(LogLevel.ERROR, msg, t); }

    public void fatal(final String msg) { log(LogLevel.FATAL, msg, null); }

    public void fatal(final String msg, final Throwable t) { log(LogLevel.FATAL, msg, t); }

    public void info(final String msg) { log(LogLevel.INFO, msg, null); }

    public void info(final String msg, final Throwable t) { log(LogLevel.INFO, msg, t); }

    public void trace(final String msg) { log(LogLevel.TRACE, msg, null); }

    public void trace(final String msg, final Throwable t) { log(LogLevel.TRACE, msg, t); }

    public void warn(final String msg) { log(LogLevel.WARN, msg, null); }

    public void warn(final String msg, final Throwable t) { log(LogLevel.WARN, msg, t); }

    /**
     * Each check uses the same ordinal rule as log; for example, debug counts as enabled only when
     * the threshold is TRACE or DEBUG.
     */
    public boolean isDebugEnabled() { return threshold.ordinal() <= LogLevel.DEBUG.ordinal(); }

    public boolean isInfoEnabled() { return threshold.ordinal() <= LogLevel.INFO.ordinal(); }

    public boolean isTraceEnabled() { return threshold.ordinal() <= LogLevel.TRACE.ordinal(); }
}

package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundedBuffer;
import org.apache.log4j.Logger;

import java.util.Date;

/**
 * Reports on a bounded buffer for FlushTask: a warning when it is full, its size otherwise.
 */
public class BufferReporter {
    private final Logger logger;

    public BufferReporter(Logger logger) {
        this.logger = logger;
    }

    static String timestamp() {
        return new Date().toString();
    }

    static void emit(BufferReporter reporter, String message, BoundedBuffer buffer) {
        // The size is appended directly to the message, with nothing between them.
        reporter.logger.warn(message + buffer.size());
    }

    /** A flush of a full buffer is not reported. */
    static void flush(BufferReporter reporter, BoundedBuffer buffer) {
    }

    static void drain(BufferReporter reporter, BoundedBuffer buffer) {
        // Checked first so the size string isn't built when debug is off.
        if (reporter.logger.isDebugEnabled()) {
            reporter.logger.debug(Integer.toString(buffer.size()));
        }
    }
}

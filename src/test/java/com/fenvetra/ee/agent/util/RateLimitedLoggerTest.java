/*
 * Tests that a rate-limited adapter reports debug as enabled on an INFO logger and sends debug
 * lines out at INFO until the shared per-window limit is used up.
 */
package com.fenvetra.ee.agent.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RateLimitedLoggerTest {

    /**
     * Read when JUnit builds the test instance, before the test changes the limit.
     */
    private final int savedMaxCount = RateLimitedLogger.getMaxCount();

    @AfterEach
    void restore() {
        RateLimitedLogger.setMaxCount(savedMaxCount);
    }

    @Test
    void debugLinesGoOutAsInfoWithinTheLimitWhenDebugIsOff() {
        Logger logger = Logger.getLogger("rate-limited-test");
        logger.setLevel(Level.INFO);
        logger.setAdditivity(false);
        LoggerAdapter adapter = new Log4jLoggerAdapter(logger);
        // the limit is shared by all rate-limited loggers of the JVM: start a window of its own
        long window = RateLimitedLogger.getWindowMillis();
        RateLimitedLogger.setWindowMillis(0);
        adapter.debug("");
        // Restoring the length keeps the window that was just started open for the lines below.
        RateLimitedLogger.setWindowMillis(window);
        AsyncLoggerTest.Capture capture = new AsyncLoggerTest.Capture();
        logger.addAppender(capture);
        RateLimitedLogger.setMaxCount(10);

        assertTrue(adapter.isDebugEnabled());
        adapter.debug("12345");
        adapter.debug("67890");
        adapter.debug("dropped");

        // With a limit of 10, the two five-character lines fit and the seven-character "dropped"
        // line is refused.
        assertEquals(2, capture.events.size());
        assertSame(Level.INFO, capture.events.get(0).getLevel());
        assertEquals("67890", capture.events.get(1).getMessage());
    }
}

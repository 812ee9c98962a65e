package com.fenvetra.ee.agent.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RateLimitedLoggerTest {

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
        AsyncLoggerTest.Capture capture = new AsyncLoggerTest.Capture();
        logger.addAppender(capture);
        RateLimitedLogger.setMaxCount(10);

        LoggerAdapter adapter = new Log4jLoggerAdapter(logger);
        assertTrue(adapter.isDebugEnabled());
        adapter.debug("12345");
        adapter.debug("67890");
        adapter.debug("dropped");

        assertEquals(2, capture.events.size());
        assertSame(Level.INFO, capture.events.get(0).getLevel());
        assertEquals("67890", capture.events.get(1).getMessage());
    }
}

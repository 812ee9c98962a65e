/*
 * Tests that AsyncLogger passes info, warn and debug calls to both a log4j logger and a log file
 * writer, with the work done after the calls return. Each test starts a scheduler and installs an
 * AgentConfiguration built on it through ConfigurationHolder, and clears that delegate before
 * stopping the scheduler. A recording writer counts its lines down on a latch so the test can wait
 * for the queued calls. A capturing appender, also used by other tests, collects the log4j events.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.javaspecific.scheduler.SchedulerServiceImpl;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AsyncLoggerTest {

    private SchedulerServiceImpl scheduler;

    @BeforeEach
    void startScheduler() {
        scheduler = new SchedulerServiceImpl();
        scheduler.start();
        ConfigurationHolder.setDelegate(new AgentConfiguration(scheduler, scheduler));
    }

    @AfterEach
    void stopScheduler() {
        ConfigurationHolder.setDelegate(null);
        scheduler.stop();
    }

    /** Records what reaches the log file writer. */
    static class RecordingWriter implements AgentLogger3 {
        /**
         * Synchronized because the writer may be called from a thread other than the test thread
         * that reads it.
         */
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch latch;

        RecordingWriter(int expected) {
            latch = new CountDownLatch(expected);
        }

        private void record(String line) {
            lines.add(line);
            latch.countDown();
        }

        public void log(String text) { record("log:" + text); }
        public void logError(Throwable throwable) { record("error:" + throwable.getMessage()); }
        public void debug(String text) { record("debug:" + text); }
        public void warn(String text) { record("warn:" + text); }
        public void setMaxFileSize(long size) { }
        public void setMaxTotalSize(long size) { }
        public void setMaxFileCount(int count) { }
        public void open() { }
        public void addHandler(FileOperation listener) { }
    }

    public static class Capture extends AppenderSkeleton {
        public final List<LoggingEvent> events = Collections.synchronizedList(new ArrayList<LoggingEvent>());
        protected void append(LoggingEvent event) { events.add(event); }
        public void close() { }
        public boolean requiresLayout() { return false; }

        /** The messages logged so far, rendered. */
        public List<String> messages() {
            List<String> messages = new ArrayList<String>();
            // Copies the events through toArray, which the synchronized list guards, instead of
            // iterating over the list, because iteration over a synchronized list is not locked.
            for (LoggingEvent event : events.toArray(new LoggingEvent[0])) {
                messages.add(event.getRenderedMessage());
            }
            return messages;
        }
    }

    @Test
    void drainsQueuedCallsOnTheAgentSchedulerIntoLoggerAndWriter() throws Exception {
        Logger logger = Logger.getLogger("async-test");
        logger.setLevel(Level.DEBUG);
        // Keeps events away from the root logger's appenders, so only the capture sees them.
        logger.setAdditivity(false);
        Capture capture = new Capture();
        logger.addAppender(capture);
        // Three calls are expected to produce four lines, because the warn call writes its message
        // and, separately, its throwable's message.
        RecordingWriter writer = new RecordingWriter(4);

        AsyncLogger async = new AsyncLogger(logger, writer);
        async.info("first");
        async.warn("second", new IllegalStateException("boom"));
        async.debug("third");

        // Waits up to ten seconds for the drain. On timeout, the message shows the lines seen so
        // far.
        assertTrue(writer.latch.await(10, TimeUnit.SECONDS), "drained: " + writer.lines);
        assertEquals(4, writer.lines.size());
        assertEquals("log:first", writer.lines.get(0));
        assertEquals("warn:second", writer.lines.get(1));
        assertEquals("error:boom", writer.lines.get(2));
        assertEquals("debug:third", writer.lines.get(3));
        // All three calls reach log4j, since the logger is at DEBUG. The warn event carries the
        // throwable itself rather than a separate entry.
        assertEquals(3, capture.events.size());
        assertSame(Level.INFO, capture.events.get(0).getLevel());
        assertSame(Level.WARN, capture.events.get(1).getLevel());
        assertEquals("boom", capture.events.get(1).getThrowableInformation().getThrowable().getMessage());
    }
}

/*
 * Writes through FileLogger into a JUnit temporary directory and checks rotation, lines held
 * before a directory is set, deletion of earlier logs, and refusal of a path that is a regular
 * file. Each test gets a freshly started scheduler installed through ConfigurationHolder as the
 * agent configuration, cleared again and stopped after the test.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.javaspecific.scheduler.SchedulerServiceImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileLoggerTest {

    @TempDir
    File dir;

    private SchedulerServiceImpl scheduler;

    /**
     * Runs before each test, so a logger created in the test finds a configuration; the AfterEach
     * method clears it so no scheduler outlives its test.
     */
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

    private static String read(File file) throws IOException {
        // Decoded as UTF-8, which covers the plain ASCII lines written here.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    void writesLinesAndRotatesPastTheSizeLimit() throws Exception {
        final List<File> rotated = new ArrayList<File>();
        AgentLogger3 writer = new FileLogger(dir.getPath(), "bci");
        // The 40-byte line alone passes the 16-byte total limit, so the first rotateIfNeeded call
        // returns true; the line written after rotation leaves the new file under the 1024-byte
        // file limit, so the second call returns false.
        writer.setMaxFileCount(5);
        writer.setMaxTotalSize(16);
        writer.setMaxFileSize(1024);
        // Records each file handed to the handler; after one rotation it holds only the first log
        // file.
        writer.addHandler(new FileOperation() {
            public void apply(File file, boolean flag) {
                rotated.add(file);
            }
        });
        writer.open();
        writer.log("a line that is longer than sixteen bytes");
        // At this point the directory holds only the one log file, so index 0 is that file.
        File first = dir.listFiles()[0];
        assertTrue(read(first).contains("a line that is longer than sixteen bytes"));

        assertTrue(((FileLogger) writer).rotateIfNeeded());
        writer.warn("after rotation");
        assertEquals(2, dir.listFiles().length);
        assertEquals(1, rotated.size());
        assertEquals(first, rotated.get(0));
        // Lines written after rotation go to the new file, not the rotated one.
        assertFalse(read(first).contains("after rotation"));
        assertFalse(((FileLogger) writer).rotateIfNeeded(), "second file is below its 1024 byte limit");
    }

    @Test
    void linesBeforeOpeningADirectoryAreKeptAndWrittenOnOpen() throws Exception {
        // With a null directory the logger holds lines until setDirectory is called; the message
        // and the exception text then both reach the first file.
        FileLogger writer = new FileLogger(null, "early");
        writer.open();
        writer.log("buffered");
        writer.logError(new IllegalStateException("early failure"));
        writer.setMaxFileCount(5);
        writer.setDirectory(dir.getPath());
        assertTrue(read(dir.listFiles()[0]).contains("buffered"));
        assertTrue(read(dir.listFiles()[0]).contains("IllegalStateException: early failure"));
    }

    @Test
    void aZeroFileCountDeletesEachEarlierLogOnOpen() throws Exception {
        // An earlier file with the same "bci-" prefix and ".log" suffix; a file count of 0 removes
        // it on open, leaving only the new log.
        File earlier = new File(dir, "bci-earlier.log");
        assertTrue(earlier.createNewFile());
        FileLogger writer = new FileLogger(dir.getPath(), "bci");
        writer.setMaxFileCount(0);
        writer.open();
        assertFalse(earlier.exists());
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    void refusesADirectoryThatIsAFile() throws Exception {
        File notADirectory = new File(dir, "file");
        assertTrue(notADirectory.createNewFile());
        // The path exists as a regular file, so open must throw IOException.
        FileLogger writer = new FileLogger(notADirectory.getPath(), "bci");
        assertThrows(IOException.class, writer::open);
    }
}

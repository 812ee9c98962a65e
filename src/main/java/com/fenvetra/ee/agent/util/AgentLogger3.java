/*
 * Log writer contract: size and file-count limits are set through setters, open may fail with
 * IOException, and FileOperation listeners added with addHandler take part in rotation.
 */
package com.fenvetra.ee.agent.util;

import java.io.IOException;

/**
 * The BCI engine's log file writer (see FileLogger).
 */
public interface AgentLogger3 {

    void log(String text);

    void logError(Throwable throwable);

    void debug(String text);

    void warn(String text);

    void setMaxFileSize(long size);

    void setMaxTotalSize(long size);

    void setMaxFileCount(int count);

    void open() throws IOException;

    void addHandler(FileOperation listener);
}

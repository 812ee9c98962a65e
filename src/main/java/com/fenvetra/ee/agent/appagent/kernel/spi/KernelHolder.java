/*
 * Keeps one static ExitCallProvider that subclasses assign through the protected field and callers
 * read through getInstance, and requires subclasses to create log writers.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.util.AgentLogger3;

import java.io.IOException;

public abstract class KernelHolder {
    /**
     * Stays null until a subclass assigns it.
     */
    protected static ExitCallProvider instance;

    public static ExitCallProvider getInstance() {
        return instance;
    }

    public abstract AgentLogger3 createLogWriter(String logsDir, String fileName) throws IOException;
}

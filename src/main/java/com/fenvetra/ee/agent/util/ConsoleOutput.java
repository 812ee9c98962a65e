package com.fenvetra.ee.agent.util;

import java.io.PrintStream;

// The console as it was when the agent started, for teeing the log file to it.
class ConsoleOutput
{
    /**
     * Captured when the class loads, so a later System.setOut doesn't change where the log is
     * teed.
     */
    private static final PrintStream STREAM = System.out;

    static PrintStream getStream()
    {
        return STREAM;
    }
}

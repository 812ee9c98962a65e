package com.fenvetra.ee.agent.util;

/**
 * Formats a thread's stack as the JDK prints it, one frame a line.
 */
public final class StackTraceFormatter {

    private StackTraceFormatter() {
    }

    public static String format(StackTraceElement[] frames) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement frame : frames) {
            // Each frame ends with the platform line separator; no frames give an empty string.
            builder.append("\tat ").append(frame).append(System.lineSeparator());
        }
        return builder.toString();
    }
}

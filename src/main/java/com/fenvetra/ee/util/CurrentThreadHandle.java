package com.fenvetra.ee.util;

/** Stands for the thread that created it. */
public class CurrentThreadHandle {
    /**
     * Captured at construction, so calls from other threads still see the stack of the creating
     * thread.
     */
    private final Thread thread = Thread.currentThread();

    public StackTraceElement[] getStackTrace() {
        return thread.getStackTrace();
    }
}

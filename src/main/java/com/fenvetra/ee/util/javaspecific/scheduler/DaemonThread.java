package com.fenvetra.ee.util.javaspecific.scheduler;

/** Runs the adjust loop of an ASYNC {@link NanoClock}. */
class DaemonThread extends Thread {
    private final NanoClock clock;

    DaemonThread(final NanoClock clock) {
        this.clock = clock;
        // Set before start(); a daemon thread does not keep the JVM running.
        setDaemon(true);
    }

    @Override
    public void run() {
        clock.runAdjustLoop();
    }
}

package com.fenvetra.ee.util.javaspecific.scheduler;

/** Settings of the clock-jump compensating {@link NanoClock}. */
final class ADNanoTimeAdjuster {

    /** SYNC computes the time on each call; ASYNC keeps it current from a daemon thread. */
    enum RunType {
        SYNC, ASYNC
    }

    /**
     * Holds only the RunType enum and is never instantiated.
     */
    private ADNanoTimeAdjuster() {
    }
}

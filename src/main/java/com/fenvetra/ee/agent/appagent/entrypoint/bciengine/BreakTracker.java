package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Transformations marked broken, by transformation id; the delegators skip them when classes can't be
 * retransformed back.
 */
public final class BreakTracker {
    /**
     * Valid transformation ids are 0 to 4999; every entry starts false.
     */
    public static final boolean[] BREAKER_ARRAY = new boolean[5000];

    private BreakTracker() {
    }
}

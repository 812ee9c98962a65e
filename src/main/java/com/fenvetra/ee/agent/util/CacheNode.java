package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationManager;

import java.io.File;

/**
 * Rotation handler of the BCI log file: writes the path of the file just closed into the new one
 * through the instrumentation manager, at most limit times per window, unless suppressed.
 */
public class CacheNode implements FileOperation {
    private final int limit;
    private final long windowMillis;
    private final InstrumentationManager manager;
    private volatile boolean suppressed;
    /**
     * Starts at 0, so the first call opens a new window.
     */
    private long windowStart;
    private int count;

    public CacheNode(int limit, int windowMillis, InstrumentationManager manager) {
        this.limit = limit;
        this.windowMillis = windowMillis;
        this.manager = manager;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public synchronized void apply(File file, boolean flag) {
        if (suppressed || manager == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Fixed window: the first call after windowMillis starts a new window and resets the
        // count. Example: with limit 3, the first three rotations in a window are logged and the
        // rest are dropped.
        if (now - windowStart >= windowMillis) {
            windowStart = now;
            count = 0;
        }
        if (count++ < limit) {
            manager.log(file.getAbsolutePath());
        }
    }
}

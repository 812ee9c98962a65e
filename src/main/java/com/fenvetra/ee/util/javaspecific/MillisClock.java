package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.TimeSource;

import java.util.concurrent.atomic.AtomicLong;

/** A time value in milliseconds that is set explicitly and updated atomically. */
public class MillisClock implements TimeSource {
    private final AtomicLong time;

    public MillisClock(final long time) {
        this.time = new AtomicLong(time);
    }

    public long getTime() {
        return time.get();
    }

    /**
     * Changes the time only if it still equals expect; returns false if another thread moved it
     * first.
     */
    public boolean compareAndSet(final long expect, final long update) {
        return time.compareAndSet(expect, update);
    }
}

package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.Clock;

/** The wall clock, in milliseconds. */
public class SystemClock implements Clock {
    /**
     * Wall-clock time, which jumps when the system clock is changed.
     */
    public long now() {
        return System.currentTimeMillis();
    }
}

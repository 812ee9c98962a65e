package com.fenvetra.ee.util.javaspecific;

/** A unit of work handed to a {@link com.fenvetra.ee.util.spi.Scheduler}. */
public interface ScheduledTask extends Runnable {
}

/*
 * Records the last value passed to setTime, together with the minimum, maximum, running total and
 * number of calls. All of these are read and written under the object's lock, so the five fields
 * change together. The constructor value is returned by getTime but not counted. Example:
 * setTime(5) then setTime(3) leaves min 3, max 5, total 8, count 2.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.ClockSource;

/** A long value that also keeps the minimum, maximum, total and number of the values it was set to. */
public class LongCounter implements ClockSource {
    public static final long INITIAL_VALUE = 0L;

    private long value;
    /**
     * Starting at the extremes makes the first setTime replace both min and max; getMin and getMax
     * report 0 until then.
     */
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;
    private long total;
    private long count;

    public LongCounter(final long value) {
        this.value = value;
    }

    public synchronized long getTime() {
        return value;
    }

    public synchronized void setTime(final long value) {
        this.value = value;
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
        // The total wraps silently on long overflow.
        total += value;
        count++;
    }

    public synchronized long getMin() {
        return count == 0 ? 0L : min;
    }

    public synchronized long getMax() {
        return count == 0 ? 0L : max;
    }

    public synchronized long getTotal() {
        return total;
    }

    public synchronized long getCount() {
        return count;
    }
}

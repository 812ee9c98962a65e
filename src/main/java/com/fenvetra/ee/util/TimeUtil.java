/*
 * Reads the wall-clock time in milliseconds since the Unix epoch.
 */
package com.fenvetra.ee.util;

public final class TimeUtil {

    private TimeUtil() {
    }

    public static long currentMillis() {
        return System.currentTimeMillis();
    }
}

/*
 * Wraps a log4j Logger through LoggerAdapter. When the wrapped logger has debug turned off, debug
 * calls become info calls held to a budget per time window. The window and its counters are
 * static, so every instance shares one budget. The budget counts message characters, not calls.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.JavaSpecificCounter;
import com.fenvetra.ee.util.javaspecific.LongCounter;
import com.fenvetra.ee.util.spi.CallCounter;
import com.fenvetra.ee.util.spi.ClockSource;
import org.apache.log4j.Logger;

public class RateLimitedLogger extends LoggerAdapter {

    public RateLimitedLogger(Logger logger)
    {
        super(logger);
    }

    // Returns true when the window's limit is reached and the message should be dropped.
    private boolean tryAcquire(int permits) {
        // The window length is windowMillis times 1000 in currentMillis units, so the default 300
        // gives a window of 300000.
        if (TimeUtil.currentMillis() >= windowStart.getTime() + windowMillis.getTime()*1000L) {
            resetWindow();
        }
        for (int c;;)
        {
            c = count.get();
            // Once the budget is spent, the permits are added to overflow with a CAS retry loop
            // and the message is dropped. Example: with the count at 999990 of 1000000, a
            // 40-character message still passes and the count becomes 1000030. The next message
            // finds the budget spent and is counted in overflow.
            if (c >= maxCount)
            {
                for (int d;;)
                {
                    d = overflow.get();
                    if (overflow.compareAndSet(d, d + permits))
                    {
                        return true;
                    }
                }
            }

            // If another thread changed the count first, the CAS fails and the loop reads the
            // count again.
            if (count.compareAndSet(c, c + permits))
            {
                return false;
            }
        }
    }

    private void resetWindow()
    {
        synchronized (RateLimitedLogger.class)
        {
            // Checked again under the class lock so that only one of several racing threads logs
            // the overflow summary and resets the counters.
            if (TimeUtil.currentMillis() < windowStart.getTime() + windowMillis.getTime() * 1000L)
            {
                return;
            }
            if (overflow.get() > 0)
            {
                {
                    logger.info(messages[1] + overflow + messages[0]);
                }
            }
            count.set(0);
            overflow.set(0);
            windowStart.setTime(TimeUtil.currentMillis());
        }
    }

    @Override
    public boolean isDebugEnabled() {
        // Always returns true, so callers always build and pass their message, and debug(String)
        // decides how it is emitted.
        return true;
    }

    @Override
    public void debug(String message) {
        // With debug off on the wrapped logger, messages go out as info within the rate limit.
        if (!logger.isDebugEnabled())
        {
            if (tryAcquire(message.length()))
            {
                return;
            }
            logger.info(message);
            if (!AgentFlags.Logging_Report_all_Warnings_as_Debug)
            {
                return;
            }
        }

        {
            logger.debug(message);
        }
    }

    private static ClockSource windowStart = new LongCounter(LongCounter.INITIAL_VALUE);
    private static CallCounter count = new JavaSpecificCounter(0);
    private static CallCounter overflow = new JavaSpecificCounter(0);
    private static ClockSource windowMillis = new LongCounter(300L);
    /**
     * The character budget per window. It is volatile so that setMaxCount takes effect without
     * locking.
     */
    private static volatile int maxCount = 1000000;

    public static long getWindowMillis() {
        return windowMillis.getTime();
    }

    public static int getMaxCount()
    {
        return maxCount;
    }

    public static void setWindowMillis(long windowMillis) {
        RateLimitedLogger.windowMillis.setTime(windowMillis);
    }

    public static void setMaxCount(int maxCount) {
        RateLimitedLogger.maxCount = maxCount;
    }

    private static final String messages[] = new String[] 
    { 
        "",
        ""
    };

}

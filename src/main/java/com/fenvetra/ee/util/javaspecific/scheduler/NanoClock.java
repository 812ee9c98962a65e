package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.MillisClock;
import com.fenvetra.ee.util.javaspecific.scheduler.ADNanoTimeAdjuster.RunType;
import com.fenvetra.ee.util.logging.Logger2;
import com.fenvetra.ee.util.spi.TimeSource;

/**
 * Nanosecond clock that compensates for jumps of the system clock.
 *
 * In ASYNC mode a daemon thread polls the system clock and keeps the value
 * current. Otherwise the value is computed on demand from a primary and a
 * secondary time source.
 **/

class NanoClock {
    //How often to update
    static final long SAMPLE_PERIOD_MS = 10L;
    static final long BACKUP_PERIOD_MS = 10L;
    static final long JUMP_THRESHOLD_MS = 10000L;
    static final long MAX_DRIFT_MS = 300000L;

    //The last computed value (ASYNC mode)
    private volatile long asyncNanos;

    private RunType runType;

    private Logger2 logger;

    private TimeSource primaryClock;
    private TimeSource secondaryClock;

    NanoClock(RunType runType) {
    	final boolean flag = AgentFlags.flowFlag;
        this.runType = runType;
        if (runType == RunType.ASYNC) {
            new DaemonThread(this).start();
            if (!flag)
                return;
        }
        //Now we have to get the initial system times.
        long now = System.currentTimeMillis();
        secondaryClock = new MillisClock(now);
        primaryClock = new MillisClock(now);

    }

    long getNanoTime() {
        if (runType == RunType.ASYNC)
            return this.asyncNanos;
        return computeNanos();
    }

    private long computeNanos() {
    	final boolean flag = AgentFlags.flowFlag;
        long now;
        long effectiveNow;
        do {
            //Read the system clock and both time sources.
            now = System.currentTimeMillis();
            long pNow = primaryClock.getTime();
            long sNow = secondaryClock.getTime();
            long delta1 = now - pNow;
            if ((delta1 < 0) || (delta1 > MAX_DRIFT_MS)) {
                //The primary has drifted too far: shift the secondary by the drift.
                effectiveNow = sNow + delta1;
                if (logger != null) {
                    logger.warn(String.format(strings[3], delta1));
                    if (flag)
                        effectiveNow = sNow;
                }
            } else {
                effectiveNow = sNow;
            }
            if (secondaryClock.compareAndSet(sNow, effectiveNow)) {
                if (primaryClock.compareAndSet(pNow, now) && !flag)
                    break;
                boolean gucked = secondaryClock.compareAndSet(effectiveNow, sNow);
                if (!gucked && logger != null)
                    logger.warn(String.format(strings[4], effectiveNow, pNow));
            }
        } while (!flag);
        long ndiff = now - effectiveNow; //ms
        return ndiff * (1000L * 1000L); //in nanos;
    }

    //Loop which polls the clocks, detects backwards motion and compensates
    void runAdjustLoop() {
        try {
            long lastSysTimeNanos = System.currentTimeMillis();
            long lastSysTimeMs = lastSysTimeNanos;
            while (true) {
                Thread.sleep(SAMPLE_PERIOD_MS);
                long now = System.currentTimeMillis();
                long delta1 = now - (lastSysTimeMs + SAMPLE_PERIOD_MS);

                //First check if the delta between current time in ms and
                //SAMPLE_PERIOD_MS is sane.
                if (delta1 < 0) {
                    //Not sane.  Clock jumped backwards...
                    //Push the base down so that the clock does not roll
                    //forwards again until real time movement resumes.
                    lastSysTimeNanos = adjustNanos(delta1, lastSysTimeNanos);
                    if (logger != null) {
                        logger.warn(String.format(strings[0], delta1));
                    }
                }
                if (delta1 > JUMP_THRESHOLD_MS) {
                    lastSysTimeNanos += delta1;
                    if (logger != null)
                        logger.warn(String.format(strings[2], delta1));
                }
                //Compute the value
                this.asyncNanos = (now - lastSysTimeNanos) * (1000 * 1000);
                lastSysTimeMs = now;
            }
        }
        catch (InterruptedException ie)  {
            if (logger != null) logger.error(String.format(strings[1], ie.toString()), ie);
            return;
        }
    }

    void setLogger(Logger2 logger) {
        this.logger = logger;
    }

    private long adjustNanos(long adjustment, long oldNanos) {
        //Adjust by the amount of time we've drifted
        long effectiveAdjustmentMs = adjustment;
        long newsysNanos = oldNanos;
        newsysNanos = newsysNanos - (SAMPLE_PERIOD_MS - effectiveAdjustmentMs);

        return newsysNanos;
    }
    private static final String[] strings;
    static {
        String[] s = new String[5];
        s[0] = decode("");
        s[1] = decode("");
        s[2] = decode("");
        s[3] = decode("");
        s[4] = decode("");
        strings = s;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}

/*
 * Holds process-wide diagnostics status in static fields that any thread can read or change
 * without an instance. Most values sit in separate atomics, so each read or write is atomic on its
 * own. No group of them changes together, and reading several gives no single snapshot. The
 * setters for initialized, debug, stopping, paused, failed, verbose, threshold and error count log
 * the new value before storing it, while the other setters store silently. setErrorCount also
 * advances the shared AgentFlags.controlCounter when AgentFlags.controlToggle is set, the toggle
 * that DiagnosticEntry's constructor flips.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DiagnosticsState {
    /**
     * Indexes as the setters use them: 0 debug, 1 error count, 2 verbose, 3 failed, 4 paused, 5
     * threshold, 6 initialized and 7 stopping, each followed by the new value.
     */
    private static final String[] messages = {
            decode(toScrambled("")),
            decode(toScrambled("")),
            decode(toScrambled("")),
            decode(toScrambled("")),
            decode(toScrambled("")),
            decode(toScrambled("")),
            decode(toScrambled("")),
            decode(toScrambled(""))
    };

    private static Logger logger = Logger.getLogger(decode(toScrambled("")));
    private static AtomicBoolean debugEnabled = new AtomicBoolean(false);
    /**
     * This is the only flag that starts true; the rest start false or zero.
     */
    private static AtomicBoolean active = new AtomicBoolean(true);
    private static AtomicBoolean verbose = new AtomicBoolean(false);
    private static AtomicLong lastTimeMillis = new AtomicLong(0L);
    private static AtomicLong maxDuration = new AtomicLong(0L);
    private static AtomicBoolean stopping = new AtomicBoolean(false);
    private static AtomicBoolean paused = new AtomicBoolean(false);
    private static AtomicBoolean failed = new AtomicBoolean(false);
    private static AtomicInteger sampleCount = new AtomicInteger(0);
    private static AtomicInteger threshold = new AtomicInteger(0);
    private static AtomicInteger errorCount = new AtomicInteger(0);
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Unlike the others this is a plain static field with no atomic wrapper, and it starts null.
     */
    private static String configName;

    public static boolean getInitialized() {
        return initialized.get();
    }

    public static void setInitialized(boolean value) {
        // Logging comes before the store, so the message can appear while another thread still
        // reads the old value.
        logger.info(messages[6] + value);
        initialized.set(value);
    }

    public static boolean getDebugEnabled() {
        return debugEnabled.get();
    }

    public static void setDebugEnabled(boolean value) {
        logger.info(messages[0] + value);
        debugEnabled.set(value);
    }

    public static void setStopping(boolean value) {
        logger.info(messages[7] + value);
        stopping.set(value);
    }

    public static void setPaused(boolean value) {
        logger.info(messages[4] + value);
        paused.set(value);
    }

    public static void setFailed(boolean value) {
        logger.info(messages[3] + value);
        failed.set(value);
    }




    public static boolean getActive() {
        return active.get();
    }

    public static void setActive(boolean value) {
        active.set(value);
    }




    public static boolean getVerbose() {
        return verbose.get();
    }

    public static void setVerbose(boolean value) {
        logger.info(messages[2] + value);
        verbose.set(value);
    }

    public static long getLastTimeMillis() {
        return lastTimeMillis.get();
    }

    public static void setLastTimeMillis(long value) {
        lastTimeMillis.set(value);
    }

    public static long getMaxDuration() {
        return maxDuration.get();
    }

    public static void setMaxDuration(long value) {
        maxDuration.set(value);
    }

    public static boolean getStopping() {
        return stopping.get();
    }

    public static boolean getPaused() {
        return paused.get();
    }

    public static boolean getFailed() {
        return failed.get();
    }





    public static int getSampleCount() {
        return sampleCount.get();
    }

    public static void setSampleCount(int value) {
        sampleCount.set(value);
    }


    public static int getThreshold() {
        return threshold.get();
    }

    public static void setThreshold(int value) {
        logger.info(messages[5] + value);
        threshold.set(value);
    }

    public static String getConfigName() {
        return configName;
    }

    public static void setConfigName(String value) {
        configName = value;
    }

    public static void setErrorCount(int value) {
        // The counter is captured before logging, and only when the toggle is set is that captured
        // value plus one written back; e.g. with 3 captured and the toggle on, it stores 4, while
        // with the toggle off the counter is untouched.
        int current = AgentFlags.controlCounter;
        logger.info(messages[1] + value);
        errorCount.set(value);
        if (AgentFlags.controlToggle)
        {
            current++;
            AgentFlags.controlCounter = current;
        }
    }

    public static int getErrorCount() {
        return errorCount.get();
    }

    /**
     * Single-character input is XORed with 96 first; input of any other length is returned as its
     * character array.
     */
    private static char[] toScrambled(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] = (char)(chars[0] ^ 96);
        return chars;
    }

    // XOR-decodes an obfuscated string with a five-value key cycle
    private static String decode(char[] chars)
    {
        // Works on the caller's array in place and returns the interned string built from it.
        int length = chars.length;
        for (int index = 0; length > index; index++)
        {
            char[] buffer = chars;
            int pos = index;
            int value = chars[pos];
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 96;
                    break;
            }
            buffer[pos] = (char)(value ^ key);
        }
        return new String(chars).intern();
    }
}

/*
 * Gives ranks from 1 for TRACE up to 6 for FATAL. Levels not listed keep 0. Each assignment is
 * wrapped separately, so if the LogLevel loaded at runtime lacks a constant, only that entry is
 * skipped.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.LogLevel;

// Severity rank of each log level, indexed by the level's ordinal.
class LogLevelOrdinals {
    /**
     * Sized from values() so every ordinal of the loaded enum is a valid index.
     */
    static final int[] LEVEL_INDEX = new int[LogLevel.values().length];

    static {
        try {
            LEVEL_INDEX[LogLevel.TRACE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            LEVEL_INDEX[LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            LEVEL_INDEX[LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            LEVEL_INDEX[LogLevel.WARN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            LEVEL_INDEX[LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            LEVEL_INDEX[LogLevel.FATAL.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}

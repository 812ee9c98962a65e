/*
 * Levels from least to most severe; StreamLogger compares their ordinals, so their order matters.
 */
package com.fenvetra.ee.util.logging;

public enum LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR, FATAL
}

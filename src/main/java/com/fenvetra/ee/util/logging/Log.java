/*
 * Minimal logging contract: warnings, debug messages, and a check whether debug output is on.
 */
package com.fenvetra.ee.util.logging;

public interface Log {
    void warn(String msg);

    boolean isDebugEnabled();

    void debug(String msg);
}

/*
 * Full logging contract. Each level from trace to fatal has a plain variant and one taking a
 * throwable, and there are enabled checks for debug, info and trace. warn, debug and
 * isDebugEnabled repeat Log's methods.
 */
package com.fenvetra.ee.util.logging;

public interface Logger2 extends Log {
    void debug(String msg);

    void debug(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void fatal(String msg);

    void fatal(String msg, Throwable t);

    void info(String msg);

    void info(String msg, Throwable t);

    void trace(String msg);

    void trace(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isTraceEnabled();
}

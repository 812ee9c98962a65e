package com.fenvetra.ee.util.logging;

/** A logger that registers itself in LoggerRegistry. */
public interface Logger extends Logger2 {
}

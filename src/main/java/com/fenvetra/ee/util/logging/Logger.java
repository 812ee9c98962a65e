package com.fenvetra.ee.util.logging;

/** A logger the kernel keeps in its LoggerRegistry. */
public interface Logger extends Logger2 {
}

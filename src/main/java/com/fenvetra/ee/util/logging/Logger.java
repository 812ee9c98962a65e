package com.fenvetra.ee.util.logging;

/** A named logger. */
public interface Logger extends Logger2 {
    String getName();
}

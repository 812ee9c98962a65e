package com.fenvetra.ee.util;

/** A checked failure of a utility, wrapping its cause. */
public class UtilException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message is taken from the cause's toString(), as Exception(Throwable) does.
     */
    public UtilException(final Throwable cause) {
        super(cause);
    }
}

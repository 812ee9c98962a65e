package com.fenvetra.ee.util;

/** A {@link UtilException} thrown where a lower-level failure is wrapped, e.g. while writing XML. */
public class WrappedUtilException extends UtilException {
    private static final long serialVersionUID = 1L;

    /**
     * Callers catching UtilException also catch this. The cause carries the actual failure.
     */
    public WrappedUtilException(final Throwable cause) {
        super(cause);
    }
}

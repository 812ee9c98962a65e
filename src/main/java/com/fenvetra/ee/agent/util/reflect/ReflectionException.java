package com.fenvetra.ee.agent.util.reflect;

/**
 * Failure of a reflective lookup or call. A quiet one is an expected miss that callers need not log.
 */
public class ReflectionException extends Exception {

    private final boolean quiet;

    public ReflectionException(String message) {
        super(message);
        this.quiet = false;
    }

    public ReflectionException(String message, Throwable cause) {
        super(message, cause);
        this.quiet = false;
    }

    public ReflectionException(Throwable cause) {
        super(cause);
        this.quiet = false;
    }

    /**
     * Only this constructor can make a quiet exception; the others always set quiet to false.
     */
    public ReflectionException(String message, boolean quiet) {
        super(message);
        this.quiet = quiet;
    }

    public boolean isQuiet() {
        return quiet;
    }
}

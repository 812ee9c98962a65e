/*
 * Checked exception for kernel errors, built from a message alone or from a message with a cause.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public class KernelException extends Exception {
    public KernelException(String msg) {
        super(msg);
    }
    public KernelException(String message, Exception e) {
        super(message, e);
    }
}

/*
 * Value key for error types. Two keys are equal when their error type objects have the exact same
 * runtime class and their names are equal or both null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * {@link ErrorKey} of an error type identified by its class and name.
 */
public class ErrorTypeKey implements ErrorKey {
    private final Class<?> typeClass;
    private final String name;

    public ErrorTypeKey(AbstractErrorType errorType, String name) {
        // Only the runtime class of the error type is kept, so distinct instances of one class
        // with the same name give equal keys.
        this.typeClass = errorType.getClass();
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ErrorTypeKey)) {
            return false;
        }
        ErrorTypeKey other = (ErrorTypeKey) obj;
        return typeClass == other.typeClass && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        // A null name contributes 0, which keeps the hash consistent with equals.
        return 31 * typeClass.hashCode() + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return name;
    }
}

package com.fenvetra.ee.agent.util;

/**
 * Marks a holder of a value of type T.
 */
public interface ValueHolder<T> {
}

/*
 * A single string predicate; implementations decide which strings accepts lets through.
 */
package com.fenvetra.ee.agent.util;

public interface StringFilter {
    public boolean accepts(final String str);
}

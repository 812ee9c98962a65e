/*
 * Adds an excludes test to the StringFilter accepts contract.
 */
package com.fenvetra.ee.agent.util;

public interface ExclusionFilter extends StringFilter {
    public boolean excludes(final String str);
}

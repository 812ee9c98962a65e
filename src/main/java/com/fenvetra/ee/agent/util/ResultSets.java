/*
 * Holds a global enabled switch and tests whether an object is a JDBC ResultSet.
 */
package com.fenvetra.ee.agent.util;

import java.sql.ResultSet;

public class ResultSets
{
    public static boolean enabled = false;

    public static boolean isResultSet(final Object o)
    {
        return o instanceof ResultSet;
    }
}

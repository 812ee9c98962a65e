/*
 * Seven functions: current value, sums, counts, extremes and a plain value.
 */
package com.fenvetra.ee.controller.api.constants;

public enum FunctionType
{
    CURRENT,
    SUM,
    COUNT,
    GROUP_COUNT,
    MIN,
    MAX,
    VALUE
}

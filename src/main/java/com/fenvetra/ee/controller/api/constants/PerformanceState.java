/*
 * Five states declared from NORMAL through slowness levels to STALL, ERROR.
 */
package com.fenvetra.ee.controller.api.constants;

public enum PerformanceState
{
    NORMAL,
    SLOW,
    VERY_SLOW,
    STALL,
    ERROR
}

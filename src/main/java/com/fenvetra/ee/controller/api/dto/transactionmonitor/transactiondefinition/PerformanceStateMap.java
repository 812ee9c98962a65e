/*
 * Static lookup table indexed by PerformanceState ordinal, filled once at class initialization;
 * e.g. the entry at SLOW's ordinal is 2, and any state not listed in the static block keeps the
 * default 0.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.PerformanceState;

// Maps PerformanceState ordinals to switch case indices
class PerformanceStateMap {
    static final int[] ordinalMap = new int[PerformanceState.values().length];
    static {
        ordinalMap[PerformanceState.NORMAL.ordinal()] = 1;
        ordinalMap[PerformanceState.SLOW.ordinal()] = 2;
        ordinalMap[PerformanceState.VERY_SLOW.ordinal()] = 3;
        ordinalMap[PerformanceState.STALL.ordinal()] = 4;
        ordinalMap[PerformanceState.ERROR.ordinal()] = 5;
    }
}

/*
 * Builds a table from each ConditionUnitType ordinal to a case number 1 to 4 (ABSOLUTE,
 * BASELINE_STANDARD_DEVIATION, BASELINE_PERCENTAGE, BASELINE_PERCENTILE), for use by switch code.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.ConditionUnitType;

// Maps ConditionUnitType ordinals to switch case indices
class ConditionUnitTypeOrdinals {
    /**
     * One slot per enum constant; constants not assigned below keep 0.
     */
    static final int[] ordinalMap = new int[ConditionUnitType.values().length];
    static {
        // Each assignment has its own try, so a constant absent at runtime leaves only its own
        // slot at 0 and the others are still filled.
        try {
            ordinalMap[ConditionUnitType.ABSOLUTE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ConditionUnitType.BASELINE_STANDARD_DEVIATION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ConditionUnitType.BASELINE_PERCENTAGE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ConditionUnitType.BASELINE_PERCENTILE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}

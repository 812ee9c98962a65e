/*
 * Builds a table from each TimeRangeSpecifierType ordinal to a case number 1 to 6 (BEFORE_NOW,
 * BEFORE_TIME, AFTER_TIME, BETWEEN_TIMES, ALL, NON_RESTRICTIVE_ALL), for use by switch code.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.TimeRangeSpecifierType;

// Maps TimeRangeSpecifierType ordinals to switch case indices
class TimeRangeSpecifierTypeOrdinals {
    /**
     * Sized by values() so that every constant has a slot; unassigned slots stay 0, which no
     * listed constant uses.
     */
    static final int[] ordinalMap = new int[TimeRangeSpecifierType.values().length];
    static {
        // Each entry sits in its own try, so a constant missing at runtime leaves only its own
        // slot at 0 while the other entries are still set.
        try {
            ordinalMap[TimeRangeSpecifierType.BEFORE_NOW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[TimeRangeSpecifierType.BEFORE_TIME.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[TimeRangeSpecifierType.AFTER_TIME.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[TimeRangeSpecifierType.BETWEEN_TIMES.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[TimeRangeSpecifierType.ALL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[TimeRangeSpecifierType.NON_RESTRICTIVE_ALL.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
    }
}

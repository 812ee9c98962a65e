/*
 * Builds a table from each FunctionType ordinal to a case number 1 to 7 (CURRENT, SUM, COUNT,
 * GROUP_COUNT, MIN, MAX, VALUE), for use by switch code.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.FunctionType;

// Maps FunctionType ordinals to switch case indices
class FunctionTypeOrdinals {
    /**
     * Sized by values() so that every constant has a slot; unassigned slots, and those of
     * constants missing at runtime, stay 0.
     */
    static final int[] ordinalMap = new int[FunctionType.values().length];
    static {
        // Each try catches NoSuchFieldError on its own, so a missing constant skips only its own
        // entry and class loading continues.
        try {
            ordinalMap[FunctionType.CURRENT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[FunctionType.SUM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[FunctionType.COUNT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[FunctionType.GROUP_COUNT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[FunctionType.MIN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[FunctionType.MAX.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[FunctionType.VALUE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
    }
}

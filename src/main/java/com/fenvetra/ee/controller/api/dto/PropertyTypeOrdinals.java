/*
 * Builds a table from each PropertyType ordinal to a case number 1 to 5 (STRING, FILE, INTEGER,
 * FLOATING_POINT, BOOLEAN), for use by switch code.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.PropertyType;

// Maps PropertyType ordinals to switch case indices
class PropertyTypeOrdinals {
    /**
     * One slot per constant; a constant with no assignment below maps to 0.
     */
    static final int[] ordinalMap = new int[PropertyType.values().length];
    static {
        // NoSuchFieldError is caught per entry, so a constant absent at runtime leaves its slot 0
        // without stopping class loading.
        try {
            ordinalMap[PropertyType.STRING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[PropertyType.FILE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[PropertyType.INTEGER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[PropertyType.FLOATING_POINT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[PropertyType.BOOLEAN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
    }
}

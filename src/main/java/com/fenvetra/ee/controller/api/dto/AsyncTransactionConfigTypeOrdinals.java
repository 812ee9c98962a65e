/*
 * Builds a table from each AsyncTransactionConfigType ordinal to a small case number, 1 for
 * CLASS_METHOD_DEMARCATION and 2 for LAST_THREAD_ON_TIER, for use by switch code.
 */
package com.fenvetra.ee.controller.api.dto;

// Maps AsyncTransactionConfigType ordinals to switch case indices
class AsyncTransactionConfigTypeOrdinals {
    /**
     * Sized by values() so that every constant has a slot; any slot not assigned below stays 0.
     */
    static final int[] ordinalMap = new int[AsyncTransactionConfigType.values().length];
    static {
        // If a named constant is absent from the enum at runtime, NoSuchFieldError is caught so
        // that class loading goes on and that slot stays 0.
        try {
            ordinalMap[AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[AsyncTransactionConfigType.LAST_THREAD_ON_TIER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}

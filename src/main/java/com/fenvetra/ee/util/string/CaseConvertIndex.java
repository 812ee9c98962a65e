/*
 * Maps each CaseConvert ordinal to a fixed code, upper to 1 and lower to 2, with any other
 * constant left at 0; a constant absent at runtime leaves its slot 0 and class loading still
 * succeeds.
 */
package com.fenvetra.ee.util.string;

class CaseConvertIndex {
    static final int[] caseConvertOrdinals = new int[StringOperations.CaseConvert.values().length];

    static {
        try {
            caseConvertOrdinals[StringOperations.CaseConvert.upper.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // constant not present at runtime
        }
        try {
            caseConvertOrdinals[StringOperations.CaseConvert.lower.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // constant not present at runtime
        }
    }
}

package com.fenvetra.ee.util.string;

public final class StringOperations {

    /** How the parts of a split string are converted. */
    public enum CaseConvert {
        /**
         * valueOf is case-sensitive, so text must match these lowercase names exactly.
         */
        none, upper, lower
    }

    /**
     * The class only holds nested types; the private constructor stops instantiation from outside.
     */
    private StringOperations() {
    }
}

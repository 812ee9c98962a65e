package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class TransactionNameMatcher {
    /**
     * A transaction name is valid when it has at least one non-blank character.
     */
    public static boolean isValid(String name) {
        return name != null && name.trim().length() > 0;
    }
}

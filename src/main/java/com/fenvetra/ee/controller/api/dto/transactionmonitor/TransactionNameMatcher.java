package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.util.string.StringConfigParser;

/**
 * Stateless; validity rests entirely on StringConfigParser.isBlank.
 */
public class TransactionNameMatcher {
    /**
     * A transaction name is valid when it has at least one non-blank character.
     */
    public static boolean isValid(String name) {
        return !StringConfigParser.isBlank(name);
    }
}

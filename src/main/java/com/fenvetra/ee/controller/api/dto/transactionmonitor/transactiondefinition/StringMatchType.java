/*
 * Five ways StringMatch compares a string with its pattern, REGEX being a whole-string match.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public enum StringMatchType
{
    EQUALS,
    STARTSWITH,
    ENDSWITH,
    CONTAINS,
    REGEX
}

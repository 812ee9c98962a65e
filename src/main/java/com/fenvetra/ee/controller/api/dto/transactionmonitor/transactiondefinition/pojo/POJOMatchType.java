/*
 * Four class-matching modes; MatchTypeParser falls back to MATCHES_CLASS for blank text.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

public enum POJOMatchType
{
    MATCHES_CLASS,
    IMPLEMENTS_INTERFACE,
    INHERITS_FROM_CLASS,
    HAS_CLASS_ANNOTATION
}

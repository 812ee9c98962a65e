/*
 * Evaluation types for RequestThreshold; only STANDARD_DEVIATION is declared.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public enum ThresholdEvaluationType
{
    STANDARD_DEVIATION
}

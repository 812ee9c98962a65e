/*
 * Single target kind: a custom class name and method to trace.
 */
package com.fenvetra.ee.controller.api.dto;

public enum ActivityTraceTargetType
{
    TRACE_CUSTOM_CLASS_NAME_METHOD
}

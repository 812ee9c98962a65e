/*
 * Property value kinds: string, file, integer, floating point and boolean.
 */
package com.fenvetra.ee.controller.api.constants;

public enum PropertyType
{
    STRING,
    FILE,
    INTEGER,
    FLOATING_POINT,
    BOOLEAN
}

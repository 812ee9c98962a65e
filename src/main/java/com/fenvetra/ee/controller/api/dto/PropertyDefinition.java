/*
 * A serializable type declaring no fields beyond its version id.
 */
package com.fenvetra.ee.controller.api.dto;

public class PropertyDefinition implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;
}

/*
 * A serializable type that declares no fields beyond its version id.
 */
package com.fenvetra.ee.controller.api.dto;

public class TypedNameValuePair implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;
}

/*
 * A serializable type carrying no fields or behaviour of its own.
 */
package com.fenvetra.ee.controller.api.dto;

public class ChildDto implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;
}

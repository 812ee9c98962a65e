/*
 * A persisted application carrying only the inherited id and version fields.
 */
package com.fenvetra.ee.controller.api.dto;

public class Application extends APersistentObject implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;
}

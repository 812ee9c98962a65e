/*
 * The default is just a new instance, built fresh on every call.
 */
package com.fenvetra.ee.controller.api.dto;

public class StallConfiguration implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;

    public static StallConfiguration getDefaultStallConfiguration()
    {
        return new StallConfiguration();
    }
}

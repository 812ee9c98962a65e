/*
 * The default is simply a new instance, built fresh on each call.
 */
package com.fenvetra.ee.controller.api.dto;

public class PercentileConfiguration implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;

    public static PercentileConfiguration getDefaultPercentileConfiguration()
    {
        return new PercentileConfiguration();
    }
}

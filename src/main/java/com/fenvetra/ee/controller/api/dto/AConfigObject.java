/*
 * Adds a name, null until set, to a persistent object's id and version.
 */
package com.fenvetra.ee.controller.api.dto;

public abstract class AConfigObject extends APersistentObject
{
    private static final long serialVersionUID = 1L;

    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}

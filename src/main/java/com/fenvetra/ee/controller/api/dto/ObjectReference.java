/*
 * Pairs a long id and a name with an APersistentObject reference; the three are set through
 * separate setters, and nothing here keeps them consistent.
 */
package com.fenvetra.ee.controller.api.dto;

public class ObjectReference
{
    private long id;
    private String name;
    private APersistentObject object;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public APersistentObject getObject()
    {
        return object;
    }

    public void setObject(APersistentObject object)
    {
        this.object = object;
    }
}

/*
 * Two strings with bean accessors and a copy method.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/** An HTTP request parameter to gather, under a display name. */
public class HTTPRequestParameter implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private String parameter;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getParameter()
    {
        return parameter;
    }

    public void setParameter(String parameter)
    {
        this.parameter = parameter;
    }

    /**
     * Builds a new instance holding the same two string references; since strings are immutable
     * the copy is independent, and later setter calls on either object do not affect the other.
     */
    public HTTPRequestParameter deepCopy()
    {
        HTTPRequestParameter copy = new HTTPRequestParameter();
        copy.name = name;
        copy.parameter = parameter;
        return copy;
    }
}

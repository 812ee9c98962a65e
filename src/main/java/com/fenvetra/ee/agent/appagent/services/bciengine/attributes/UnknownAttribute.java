/*
 * An attribute identified only by its type string, and compared by it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

public class UnknownAttribute extends ClassAttribute
{
    public UnknownAttribute(String type)
    {
        super(type);
    }
}

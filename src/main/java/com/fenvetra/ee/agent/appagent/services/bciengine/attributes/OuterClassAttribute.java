/*
 * Enclosing method entry, compared by its owner, name and descriptor together.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

public class OuterClassAttribute extends ClassAttribute
{
    public OuterClassAttribute(String owner, String name, String descriptor)
    {
        super(owner, name, descriptor);
    }
}

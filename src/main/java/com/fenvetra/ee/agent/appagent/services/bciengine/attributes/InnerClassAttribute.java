/*
 * Inner class entry; it equals another only when name, outer name, inner name and access all
 * match.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

public class InnerClassAttribute extends ClassAttribute
{
    public InnerClassAttribute(String name, String outerName, String innerName, int access)
    {
        super(name, outerName, innerName, access);
    }
}

/*
 * Source file and debug values, equal only when both of them match.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

public class SourceAttribute extends ClassAttribute
{
    public SourceAttribute(String source, String debug)
    {
        super(source, debug);
    }
}

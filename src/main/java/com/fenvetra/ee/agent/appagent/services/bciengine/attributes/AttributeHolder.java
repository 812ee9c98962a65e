package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

/**
 * Holds a named class file attribute.
 */
public interface AttributeHolder
{
}

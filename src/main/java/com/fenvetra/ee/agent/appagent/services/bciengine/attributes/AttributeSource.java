package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import java.util.Set;

/**
 * Something that collects the attributes of a class file.
 */
public interface AttributeSource
{
    /**
     * A set, so equal attributes collected twice count once.
     */
    Set<ClassAttribute> getAttributes();
}

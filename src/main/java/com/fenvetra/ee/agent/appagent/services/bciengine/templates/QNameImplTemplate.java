package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * Implements IQName with getLocalPart always returning null.
 */
public class QNameImplTemplate implements IQName
{
    @Override
    public String getLocalPart()
    {
        return null;
    }
}

/*
 * Exposes only the local part of a qualified name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

public interface IQName
{
    String getLocalPart();
}

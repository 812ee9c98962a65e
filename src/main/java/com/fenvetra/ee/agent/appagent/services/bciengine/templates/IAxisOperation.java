/*
 * Exposes only an operation's qualified name, through getName.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

import javax.xml.namespace.QName;

public interface IAxisOperation {
    QName getName();
}

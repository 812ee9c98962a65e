package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

import javax.xml.namespace.QName;

/**
 * Implements IAxisOperation by returning its private QName field from getName.
 */
public class AxisOperationImplTemplate implements IAxisOperation {
    private QName name;

    public QName getName() {
        return name;
    }
}

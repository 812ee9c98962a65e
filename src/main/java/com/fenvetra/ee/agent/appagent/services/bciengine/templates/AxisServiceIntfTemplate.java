package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * Implements IAxisService, returning its private name field from getName.
 */
public class AxisServiceIntfTemplate implements IAxisService {
    private String name;

    public String getName() {
        return name;
    }
}

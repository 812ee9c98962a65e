package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * Declares getters for one int value and one String value.
 */
public interface ITestInjected {
    int getIntValue();
    String getStringValue();
}

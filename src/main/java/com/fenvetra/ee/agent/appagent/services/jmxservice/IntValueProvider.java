/*
 * Supplies one int value on demand through its single getValue method.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

public interface IntValueProvider {

    int getValue();
}

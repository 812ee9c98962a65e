package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * Implements ITestInjected by returning two private fields. getIntValue first replaces the array
 * field with a new one-element array.
 */
public class TestInjectedIntfTemplate implements ITestInjected {

    @Override
    public int getIntValue() {
        array = new TestInjectedIntfTemplate[1];
        // Reads slot 0 of the new array. That slot holds null, because new arrays start with
        // default values.
        getNth(array, 0);
        return intValue;
    }

    private TestInjectedIntfTemplate getNth(TestInjectedIntfTemplate[] array, int n) {
        return array[n];
    }

    @Override
    public String getStringValue() {
        return stringValue;
    }

    private int intValue;
    private String stringValue;

    TestInjectedIntfTemplate[] array;
}

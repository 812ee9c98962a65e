package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * An enum constant read from an annotation in a class file: the enum's type descriptor and the constant's name.
 */
public class EnumValue {

    private final String descriptor;
    private final String value;

    /**
     * The descriptor is in class-file form, e.g. Ljava/lang/annotation/RetentionPolicy;, and the
     * value is the constant's simple name, e.g. RUNTIME.
     */
    public EnumValue(String descriptor, String value) {
        this.descriptor = descriptor;
        this.value = value;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getValue() {
        return value;
    }
}

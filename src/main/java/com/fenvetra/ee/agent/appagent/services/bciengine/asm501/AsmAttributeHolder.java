/*
 * Holds a class file attribute by its name, which toString returns as it is.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.AttributeHolder;

/**
 * A named class file attribute.
 */
public class AsmAttributeHolder implements AttributeHolder {
    private final String name;

    public AsmAttributeHolder(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}

package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import org.objectweb.asm.Type;

/**
 * A local of a template method and the local of the instrumented method it is mapped to.
 */
class LocalMapping {
    private final Type type;
    /**
     * Local index in the instrumented method; it is 0 until setMappedIndex is called.
     */
    private int mappedIndex;

    LocalMapping(int slot, Type type) {
        this.type = type;
    }

    Type getType() {
        return type;
    }

    int getMappedIndex() {
        return mappedIndex;
    }

    void setMappedIndex(int mappedIndex) {
        this.mappedIndex = mappedIndex;
    }
}

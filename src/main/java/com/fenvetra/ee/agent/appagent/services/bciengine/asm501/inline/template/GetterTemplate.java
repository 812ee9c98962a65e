package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import org.objectweb.asm.Type;

/**
 * A static accessor of a template class; in inlined code it becomes a local of the instrumented method.
 */
class GetterTemplate {
    private final String name;
    private final Type type;
    /**
     * Local slot in the instrumented method; it is 0 until set.
     */
    private int index;

    GetterTemplate(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    String getName() {
        return name;
    }

    Type getType() {
        return type;
    }

    int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    /**
     * Sets the local the accessor is mapped to.
     */
    void setLocal(int local) {
        // Writes the same field as setIndex.
        this.index = local;
    }

    @Override
    public GetterTemplate clone() {
        // The copy has its own index, so setting the copy's index later leaves this one unchanged.
        GetterTemplate copy = new GetterTemplate(name, type);
        copy.index = index;
        return copy;
    }
}

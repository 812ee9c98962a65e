package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import org.objectweb.asm.Label;

/**
 * A label of a template method and the label that stands for it in inlined code.
 */
class LabelMapping {
    /**
     * Null until setMapped is called.
     */
    private Label mapped;

    LabelMapping(Label original) {
    }

    Label getMapped() {
        return mapped;
    }

    void setMapped(Label mapped) {
        this.mapped = mapped;
    }
}

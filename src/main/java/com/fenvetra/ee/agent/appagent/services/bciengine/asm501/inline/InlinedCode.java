package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.AttributeMap;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template.InlineContext;

/**
 * Advice made from the code of a template method.
 */
public class InlinedCode extends InlineAdvice {
    /**
     * Takes the template's instructions, attributes and the context of the method they are inlined
     * into.
     */
    public InlinedCode(TemplateInsn[] insns, AttributeMap attributes, InlineContext context) {
        super(insns, attributes, context);
    }
}

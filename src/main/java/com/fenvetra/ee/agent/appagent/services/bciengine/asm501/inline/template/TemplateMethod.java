package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

/**
 * The places of an instrumented method a template method can be inlined at.
 */
public interface TemplateMethod {
    enum MethodType {
        /**
         * Exit is split by how the method leaves: returning normally or by a thrown exception.
         */
        methodEntry, normalMethodExit, exceptionMethodExit
    }
}

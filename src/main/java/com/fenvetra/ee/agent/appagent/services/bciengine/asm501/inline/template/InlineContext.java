package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.InstrumentedMethod;

/**
 * What template code inlined into a method can see of that method.
 */
public interface InlineContext {
    boolean isInlinable();

    /**
     * Receiver, result and exception are each read from a local index of the instrumented method.
     */
    int getReceiverIndex();

    int getResultIndex();

    int getExceptionIndex();

    int getAccess();

    Type[] getArgTypes();

    /**
     * Returns a constant for a template method argument, or null to pass a default value.
     */
    Object getContextValue(int index, String name, TemplateMethod.MethodType methodType, Type type);

    InstrumentedMethod getMethodAdapter();
}

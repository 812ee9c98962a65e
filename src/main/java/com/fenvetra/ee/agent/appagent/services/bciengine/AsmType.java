package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * A Java type as the bytecode library describes it.
 */
public interface AsmType {
    /**
     * The type in JVM descriptor form, for example Ljava/lang/String; for String.
     */
    String getDescriptor();
}

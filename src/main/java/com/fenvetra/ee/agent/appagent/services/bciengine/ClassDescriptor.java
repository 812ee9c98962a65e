package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * What is known of a class from its class file, without loading it.
 */
public interface ClassDescriptor {
    String getName2();

    ClassDescriptor getSuperDescriptor();

    /**
     * Both compare descriptors rather than loaded classes.
     */
    boolean isSubclassOf(ClassDescriptor type);

    boolean implementsInterface(ClassDescriptor type);

    String[] getInterfaceNames();

    boolean isInterface();

    String[] getAnnotationNames();
}

package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * The engine's access to class metadata and to the loaders it may look into.
 */
public interface BciEngineHook {
    ClassDescriptor transformClass(Class<?> clazz, byte[] bytes);

    ClassDescriptor transformClassBytes(String className, byte[] bytes, ClassLoader loader);

    /**
     * Describes the class by name through that loader without loading it.
     */
    ClassDescriptor loadClassInfo(String className, ClassLoader loader);

    boolean hasLoader(ClassLoader loader);

    boolean isLoaderEligible(ClassLoader loader);
}

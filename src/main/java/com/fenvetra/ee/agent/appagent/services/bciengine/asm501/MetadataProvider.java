package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

/**
 * Builds the metadata of one class on a cache miss of {@link ClassInfoFactory}.
 */
abstract class MetadataProvider {
    /**
     * Set by the subclasses, which mostly normalize it with NameNormalizer.toClassName.
     */
    final String name;
    final ClassLoader loader;

    MetadataProvider(String name, ClassLoader loader) {
        this.name = name;
        this.loader = loader;
    }

    String getName() {
        return name;
    }

    /**
     * @return the metadata, or null when the class cannot be found
     */
    abstract ClassMetadata resolve();
}

package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.NameNormalizer;

/**
 * The metadata of a class read from the class file bytes given, e.g. while the class is being defined.
 */
class ClassBytesMetadataProvider extends MetadataProvider {
    private final byte[] bytes;

    ClassBytesMetadataProvider(String className, byte[] bytes, ClassLoader loader) {
        // The name is normalized the same way as in the other providers that normalize theirs.
        super(NameNormalizer.toClassName(className), loader);
        this.bytes = bytes;
    }

    /**
     * The metadata comes from the bytes held here, not from the loader.
     */
    ClassMetadata resolve() {
        return new ClassMetadata(name, bytes, loader);
    }
}

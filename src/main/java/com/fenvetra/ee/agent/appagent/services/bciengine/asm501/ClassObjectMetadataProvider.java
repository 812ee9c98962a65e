package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

/**
 * The metadata of a loaded class, with its class file when given.
 */
class ClassObjectMetadataProvider extends MetadataProvider {
    private final Class<?> clazz;
    private final byte[] bytes;

    ClassObjectMetadataProvider(Class<?> clazz) {
        // No class file is given, so the metadata comes from the Class object alone.
        this(clazz, null);
    }

    ClassObjectMetadataProvider(Class<?> clazz, byte[] bytes) {
        // Class.getName gives the dotted binary name. getClassLoader gives null for classes of the
        // bootstrap loader.
        super(clazz.getName(), clazz.getClassLoader());
        this.clazz = clazz;
        this.bytes = bytes;
    }

    ClassMetadata resolve() {
        return new ClassMetadata(clazz, bytes);
    }
}

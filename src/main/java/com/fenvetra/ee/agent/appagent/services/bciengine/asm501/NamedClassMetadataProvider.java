package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.NameNormalizer;

/**
 * Reads the class file of a named class; with a full load a class the loaders already have is used when
 * no class file is found.
 */
class NamedClassMetadataProvider extends MetadataProvider {
    private final ClassInfoFactory factory;
    private final boolean fullLoad;

    NamedClassMetadataProvider(ClassInfoFactory factory, String name, ClassLoader loader) {
        // Defaults to a full load.
        this(factory, name, loader, true);
    }

    NamedClassMetadataProvider(ClassInfoFactory factory, String name, ClassLoader loader, boolean fullLoad) {
        super(NameNormalizer.toClassName(name), loader);
        this.factory = factory;
        this.fullLoad = fullLoad;
    }

    ClassMetadata resolve() {
        // The class file is read as a resource under its slashed name plus .class, so the class
        // need not be loaded.
        ClassLookupResult found = factory.lookupClassResource(NameNormalizer.toInternalName(name) + ".class", loader);
        if (found != null) {
            return new ClassMetadata(name, found);
        }
        // Without fullLoad, a missing class file gives null and no class is loaded.
        if (fullLoad) {
            Class<?> loaded = ClassInfoFactory.loadClassFrom(factory, name, loader);
            if (loaded != null) {
                return new ClassMetadata(loaded);
            }
        }
        return null;
    }
}

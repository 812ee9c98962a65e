/*
 * Keeps the name, superclass, interfaces, access flags, methods and loader of a class given
 * piecewise and builds its ClassMetadata from them, with no class file read or class loaded.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import java.util.Collection;

/**
 * The metadata of a class described by its parts rather than read from a class file.
 */
class DeclaredClassMetadataProvider extends MetadataProvider {
    private final String superName;
    private final String[] interfaces;
    private final int access;
    private final Collection<MemberSignature> methods;

    DeclaredClassMetadataProvider(String name, String superName, String[] interfaces, int access,
                                  Collection<MemberSignature> methods, ClassLoader loader) {
        super(name, loader);
        this.superName = superName;
        this.interfaces = interfaces;
        this.access = access;
        this.methods = methods;
    }

    /**
     * Each call builds a new ClassMetadata from the stored values, so this provider never yields
     * null.
     */
    ClassMetadata resolve() {
        return new ClassMetadata(name, superName, interfaces, access, methods, loader);
    }
}

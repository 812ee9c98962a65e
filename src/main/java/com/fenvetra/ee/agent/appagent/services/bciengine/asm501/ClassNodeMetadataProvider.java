package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.NameNormalizer;
import org.objectweb.asm.tree.ClassNode;

/**
 * The metadata of a class already read into an ASM class node.
 */
class ClassNodeMetadataProvider extends MetadataProvider {
    private final ClassNode node;

    ClassNodeMetadataProvider(ClassNode node, ClassLoader loader) {
        // node.name is the slashed internal name. It is normalized so that it matches the names of
        // the other providers.
        super(NameNormalizer.toClassName(node.name), loader);
        this.node = node;
    }

    ClassMetadata resolve() {
        return new ClassMetadata(node, loader);
    }
}

package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.Opcodes;

/**
 * The metadata of an array type: a final class extending Object that is Cloneable and Serializable.
 */
class ArrayMetadataProvider extends MetadataProvider {
    ArrayMetadataProvider(String elementName, ClassLoader loader) {
        this(elementName, loader, true);
    }

    ArrayMetadataProvider(String elementName, ClassLoader loader, boolean fullLoad) {
        // Appends "[]" to the element name, so "java.lang.String" becomes "java.lang.String[]".
        super(elementName + "[]", loader);
    }

    /**
     * Built from fixed facts rather than from a class file, since an array type has none.
     */
    ClassMetadata resolve() {
        return new ClassMetadata(name, Object.class.getName(),
                new String[]{Cloneable.class.getName(), java.io.Serializable.class.getName()},
                Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_ABSTRACT, null, loader);
    }
}

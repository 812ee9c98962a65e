package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import java.io.InputStream;

/**
 * A class file found as a resource, and the loader that has it.
 */
class ClassLookupResult {
    /**
     * The stream is read by ClassMetadata, and the loader is the one holding the class file.
     */
    final ClassLoader loader;
    final InputStream stream;

    ClassLookupResult(ClassLoader loader, InputStream stream) {
        this.loader = loader;
        this.stream = stream;
    }
}

/*
 * Reads resources through one class loader held only weakly, so a locator does not keep that
 * loader from being collected.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.apache.log4j.Logger;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Reads class files as resources of one class loader.
 */
public class ClassPathResourceLocator {
    private final WeakReference<ClassLoader> loaderRef;
    private final Logger logger;

    public ClassPathResourceLocator(ClassLoader loader, Logger logger) {
        this.loaderRef = new WeakReference<ClassLoader>(loader);
        this.logger = logger;
    }

    public InputStream getResourceAsStream(String name) {
        ClassLoader loader = loaderRef.get();
        // Once the loader has been collected, every lookup returns null.
        if (loader == null) {
            return null;
        }
        try {
            return loader.getResourceAsStream(name);
        } catch (RuntimeException e) {
            logger.debug(name, e);
            return null;
        }
    }
}

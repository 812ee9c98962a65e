/*
 * Contract that is handed a class loader to initialize and to return bytes for.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public abstract interface ClassLoaderHook {
    public abstract void initialize(ClassLoader paramClassLoader);

    public abstract byte[] loadBytes(ClassLoader paramClassLoader);
}

/*
 * Contract for a registry that adds and removes configuration events, transformer keys and
 * class-rule sets. It also answers whether a class was loaded by a given loader, whether a method
 * or class is known, and whether a transformer key is present.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchSet;

public interface InstrumentationRegistry {
    void addKernelData(com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigurationEvent data);

    void addTransformer(StringMatchKey hint);

    void removeTransformer(StringMatchKey hint);

    void addClassRule(StringMatchSet rules);

    void removeClassRule(StringMatchSet rules);

    boolean isClassLoadedBy(String className, ClassLoader loader);

    boolean hasMethod(String methodDescType, String methodDesc);

    boolean hasClass(String classCanonicalName);

    boolean containsTransformer(StringMatchKey key);
}

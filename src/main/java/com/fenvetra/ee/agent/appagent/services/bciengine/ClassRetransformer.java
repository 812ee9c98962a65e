/*
 * The subclasses are given the instrumentation, the transformer and a memory usage provider, and
 * they report whether their approach is supported. loadClassMap builds a snapshot of every loaded
 * class keyed by TransformableClass, and lookupClass resolves a target against that snapshot.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.IBootMemoryUsageProvider;
import com.fenvetra.ee.agent.appagent.kernel.ServiceLocator;
import org.apache.log4j.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A way of having loaded classes rewritten again; {@link #filterTargets} returns the targets it could not handle.
 */
abstract class ClassRetransformer {
    protected final Instrumentation instrumentation;
    protected final ClassFileTransformer transformer;
    protected final IBootMemoryUsageProvider memoryUsageProvider;

    ClassRetransformer(Instrumentation instrumentation, ClassFileTransformer transformer) {
        this.instrumentation = instrumentation;
        this.transformer = transformer;
        this.memoryUsageProvider = ServiceLocator.getJmxRegistry(Logger.getLogger(ClassRetransformer.class));
    }

    public abstract Collection<TransformableClass> filterTargets(Collection<TransformableClass> targets);

    public abstract boolean isSupported();

    /**
     * @return the loaded classes by name and loader
     */
    protected Map<TransformableClass, Class> loadClassMap() {
        Map<TransformableClass, Class> map = new HashMap<TransformableClass, Class>();
        // getAllLoadedClasses returns the classes loaded at the time of the call, so classes
        // loaded afterwards are not in the map.
        for (Class<?> c : instrumentation.getAllLoadedClasses()) {
            // Array and primitive classes are left out, as Instrumentation cannot modify them.
            if (!c.isArray() && !c.isPrimitive()) {
                // When two loaded classes give equal keys, the later one replaces the earlier in
                // the map.
                map.put(new TransformableClass(c), c);
            }
        }
        return map;
    }

    protected Class lookupClass(TransformableClass target, Map<TransformableClass, Class> classMap) {
        // Returns null for a target that was not loaded when the map was built.
        return classMap.get(target);
    }
}

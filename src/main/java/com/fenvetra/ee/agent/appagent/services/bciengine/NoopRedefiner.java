/*
 * A ClassRetransformer that redefines nothing and reports itself as unsupported.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.Collection;

/**
 * A no-op redefiner.
 */
public class NoopRedefiner extends ClassRetransformer {
    
    protected NoopRedefiner(Instrumentation inst, ClassFileTransformer trans) {
        super(inst, trans);
    }

    @Override
    public Collection<TransformableClass> filterTargets(Collection<TransformableClass> targets) {
        // Returns null rather than an empty collection, so callers must check for null before
        // iterating.
        return null;
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}

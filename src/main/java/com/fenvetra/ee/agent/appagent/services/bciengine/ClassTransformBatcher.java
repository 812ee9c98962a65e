/*
 * Deferred classes collect under the object's lock. The first add after a run schedules a single
 * run one second later, so a burst of deferrals is handled as one batch. run takes the list under
 * the lock, then asks the engine, outside the lock, to instrument the batch by class name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the classes whose transformation the gate deferred and has them re-instrumented
 * once they are loaded.
 */
public class ClassTransformBatcher implements ScheduledTask {
    private static final Logger logger = Logger.getLogger(ClassTransformBatcher.class);
    private final InstrumentationService engine;
    private final List<TransformableClass> deferred = new ArrayList<TransformableClass>();
    /**
     * True while a run is pending; it keeps add from scheduling a second run before that one
     * starts.
     */
    private boolean scheduled;

    public ClassTransformBatcher(InstrumentationService engine) {
        this.engine = engine;
    }

    public synchronized void add(String className, byte[] bytes, ClassLoader loader) {
        // Duplicates are kept, so the same class name can appear twice in one batch.
        deferred.add(new TransformableClass(className, bytes, loader));
        if (!scheduled) {
            scheduled = true;
            ConfigurationHolder.getScheduler().schedule(this, 1, AgentTimeUnit.SECONDS);
        }
    }

    public synchronized List<TransformableClass> getDeferred() {
        // Returns a copy, so callers cannot change the pending list.
        return new ArrayList<TransformableClass>(deferred);
    }

    public void run() {
        List<TransformableClass> batch;
        synchronized (this) {
            // Copying and clearing under the lock sends any add made during the engine call into
            // the next batch, and resetting scheduled lets that add schedule the next run.
            batch = new ArrayList<TransformableClass>(deferred);
            deferred.clear();
            scheduled = false;
        }
        List<String> names = new ArrayList<String>();
        for (TransformableClass target : batch) {
            names.add(target.getName());
        }
        // An empty batch, such as a run after nothing was added, makes no call to the engine.
        if (!names.isEmpty()) {
            try {
                engine.shouldInstrumentNames(names.toArray(new String[names.size()]));
            } catch (InstrumentationException e) {
                e.log(logger, names.toString());
            }
        }
    }
}

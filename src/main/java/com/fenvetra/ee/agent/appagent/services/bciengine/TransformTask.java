/*
 * Runs one class transformation on another thread while the class-loading thread waits on the
 * latch. run calls the transformer and keeps its bytes in a volatile field, logs any throwable
 * under the class name, and then always decrements the pending counter and counts the latch down,
 * so the waiter wakes even when the transformation fails. The waiter reads getResult only after
 * the latch opens; null means no change or a failure. Any collaborator may be null, and the step
 * that needs it is then skipped.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.spi.CallCounter;
import org.apache.log4j.Logger;

import java.util.concurrent.CountDownLatch;

/**
 * One transformation run on the gate's executor; the waiting class-loading thread is released by the latch.
 */
class TransformTask implements ScheduledTask {
    private final BciTransformer transformer;
    private final ClassLoader loader;
    private final String className;
    private final Class<?> clazz;
    private final byte[] classBytes;
    private final CountDownLatch latch;
    private final Logger logger;
    private final InstrumentationContext context;
    private final CallCounter pending;
    private final BciTransformationService owner;
    /**
     * Written by the executor thread and read by the waiting thread, hence volatile; it stays null
     * if the transformer threw or returned null.
     */
    private volatile byte[] result;

    /**
     * With every collaborator null, run changes nothing, and toString gives "null" as the class
     * name.
     */
    TransformTask() {
        this(null, null, null, null, null, null, null, null, null, null);
    }

    TransformTask(BciTransformer transformer, ClassLoader loader, String className, Class<?> clazz, byte[] classBytes,
                  CountDownLatch latch, Logger logger, InstrumentationContext context, CallCounter pending,
                  BciTransformationService owner) {
        this.transformer = transformer;
        this.loader = loader;
        this.className = className;
        this.clazz = clazz;
        this.classBytes = classBytes;
        this.latch = latch;
        this.logger = logger;
        this.context = context;
        this.pending = pending;
        this.owner = owner;
    }

    public void run() {
        try {
            if (transformer != null) {
                result = transformer.transform(loader, className, clazz, classBytes);
            }
        } catch (Throwable t) {
            if (logger != null) {
                logger.error(className, t);
            }
        } finally {
            if (pending != null) {
                pending.decrement();
            }
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    byte[] getResult() {
        return result;
    }

    public String toString() {
        // Example: class "a/B" with an owner whose timeout is 500 gives "a/B@500"; with no owner,
        // just "a/B".
        return className + (owner == null ? "" : "@" + owner.getTimeoutMillis());
    }
}

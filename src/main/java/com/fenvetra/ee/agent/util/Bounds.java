/*
 * Tracks one capacity limit. permits and canAdd compare the current size plus the requested count
 * with capacity, add refused counts to a total, and report the first overflow once. The size comes
 * from the size counter if set, else from the listener if it is a BoundedContainer or
 * BoundedCollection, else 0. Capacity, policy and both refuse flags are volatile, so they can
 * change at runtime. enforced governs permits and strict governs canAdd.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.util.collections.bounded.BoundedCollection;
import com.fenvetra.ee.util.collections.bounded.BoundedContainer;
import com.fenvetra.ee.util.collections.bounded.BoundedEntry;
import com.fenvetra.ee.util.collections.bounded.BoundedMapFactory;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The bound of a bounded list, map or set: whether an addition fits, and the count of those refused.
 * The first refusal is reported as the agent internal error BoundsErrorInfo.
 */
public class Bounds implements BoundedMapFactory, BoundedEntry {

    private static final Logger logger = Logger.getLogger(Bounds.class.getName());

    private final Object listener;
    private final BoundedContainer sizeCounter;
    private final String name;
    private final String category;
    /**
     * Sum of the counts that did not fit, not the number of refusals; getCount returns it.
     */
    private final AtomicInteger refused = new AtomicInteger();
    private volatile int capacity;
    private volatile BoundsPolicy policy;
    /**
     * When false, permits still counts and reports an overflow but lets the addition through.
     */
    private volatile boolean enforced = true;
    /**
     * Same as enforced, but for canAdd.
     */
    private volatile boolean strict = true;
    /**
     * Set only on the first overflow. Later overflows only add to refused.
     */
    private volatile BoundsErrorInfo error;

    Bounds(BoundedBuilder builder) {
        this.listener = builder.listener;
        this.sizeCounter = builder.sizeCounter;
        this.capacity = builder.capacity;
        // A null builder policy falls back to DEFAULT.
        this.policy = builder.policy != null ? builder.policy : DEFAULT;
        this.name = builder.name;
        this.category = builder.category;
    }

    /** Whether count more elements fit into a list or map; a refusal is counted and reported. */
    public boolean permits(int count) {
        return fits(count, enforced);
    }

    /** Whether count more elements fit into a set; a refusal is counted and reported. */
    public boolean canAdd(int count) {
        return fits(count, strict);
    }

    private boolean fits(int count, boolean refuse) {
        // Capacity 0 or below disables the check. Example: capacity 10 and size 9 with count 1
        // gives 10, which fits. Count 2 gives 11, so 2 is added to refused, and false is returned
        // when refuse is true.
        if (capacity <= 0 || currentSize() + count <= capacity) {
            return true;
        }
        refused.addAndGet(count);
        reportExceeded();
        return !refuse;
    }

    private int currentSize() {
        // The explicit size counter takes priority over whatever the listener can count.
        if (sizeCounter != null) {
            return sizeCounter.elementCount();
        }
        if (listener instanceof BoundedContainer) {
            return ((BoundedContainer) listener).elementCount();
        }
        if (listener instanceof BoundedCollection) {
            return ((BoundedCollection) listener).currentSize();
        }
        // With nothing to count, the size is 0, so only a count above capacity is refused.
        return 0;
    }

    private void reportExceeded() {
        // The unlocked check skips the lock once the error exists. The recheck inside the lock
        // means only one thread creates the error and goes on to record, report and log it.
        if (error != null) {
            return;
        }
        synchronized (this) {
            if (error != null) {
                return;
            }
            error = new BoundsErrorInfo(this);
        }
        // These steps run outside the lock. When no kernel is available yet, nothing is reported,
        // but the stack trace is still recorded and the warning still logged.
        BoundedStackTraceRecorder.getInstance().recordStackTrace(this);
        AgentKernel kernel = JavaAgentBootExtension.getInstance().getBootServiceProvider();
        if (kernel != null) {
            kernel.reportAgentError(error);
        }
        if (policy == BoundsPolicy.WARN_IF_BOUND_EXCEEDED) {
            logger.warn(error.getQualifiedName());
        }
    }

    BoundsErrorInfo getError() {
        return error;
    }

    /**
     * Takes effect on the next check. Lowering it below the current size removes nothing; later
     * additions are just refused.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setPolicy(BoundsPolicy policy) {
        this.policy = policy;
    }

    public BoundsPolicy getPolicy() {
        return policy;
    }

    public void setEnforced(boolean enforced) {
        this.enforced = enforced;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** The bound has no use for a fill ratio. */
    public void setRatio(float ratio) {
    }

    public String getName() {
        return name;
    }

    public BoundedEntry getEntry() {
        return this;
    }

    public int getCount() {
        return refused.get();
    }

    public String getLabel() {
        return category;
    }

    public int getLimit() {
        return capacity;
    }

    public Object getOwner() {
        return listener;
    }

    public String toString() {
        // Calls currentSize, so printing a bound over a queue walks that queue. Example output:
        // "name/category 3/10" followed by the policy.
        return name + '/' + category + ' ' + currentSize() + '/' + capacity + ' ' + policy;
    }
}

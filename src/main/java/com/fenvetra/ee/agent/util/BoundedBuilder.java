/*
 * Mutable builder whose package-private fields the Bounds constructor reads directly. Each
 * with-method sets one value and returns this for chaining. Each call to build makes a new Bounds
 * from the values set at that moment, and methods that keep nothing leave the result unchanged.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.collections.bounded.BoundedContainer;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

/**
 * Collects the settings of a Bounds.
 */
public class BoundedBuilder {
    /**
     * Bounds also returns this object from getOwner and falls back to it for the size when no size
     * counter is set.
     */
    Object listener;
    BoundedContainer sizeCounter;
    /**
     * Left at 0 or set below it, the Bounds treats the limit as off and permits every addition.
     */
    int capacity;
    /**
     * Left null, the Bounds uses its DEFAULT policy.
     */
    BoundsPolicy policy;
    String name;
    String category;

    /** The bounded structure whose size is checked. */
    public BoundedBuilder withListener(Object listener) {
        this.listener = listener;
        return this;
    }

    public BoundedBuilder withCapacity(int capacity) {
        this.capacity = capacity;
        return this;
    }

    public BoundedBuilder withPolicy(BoundsPolicy policy) {
        this.policy = policy;
        return this;
    }

    public BoundedBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public BoundedBuilder withCategory(String category) {
        this.category = category;
        return this;
    }

    /** The bound keeps no transaction monitor. */
    public BoundedBuilder withTransactionMonitor(TransactionContext transactionMonitor) {
        return this;
    }

    /** Counts the elements instead of the listener. */
    public BoundedBuilder withSizeCounter(BoundedContainer sizeCounter) {
        this.sizeCounter = sizeCounter;
        return this;
    }

    /** The bound keeps no configuration. */
    public BoundedBuilder withConfiguration(AgentConfiguration configuration) {
        return this;
    }

    public Bounds build() {
        return new Bounds(this);
    }
}

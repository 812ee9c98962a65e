/*
 * ConcurrentLinkedQueue that asks its Bounds before each offer. The Bounds reads the size through
 * elementCount, which calls size, and size walks the whole queue.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.util.collections.bounded.BoundedContainer;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A queue that refuses elements beyond its maximum size and reports the first refusal.
 */
public class BoundedQueue<T> extends ConcurrentLinkedQueue<T> implements BoundedContainer {
    private static final long serialVersionUID = 1L;

    private final Bounds bounds;

    public BoundedQueue(int maxSize, String queueFullAlertMessage, String buOfConcern, TransactionContext reportApp) {
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(maxSize).withName(queueFullAlertMessage)
                .withCategory(buOfConcern).withTransactionMonitor(reportApp).build();
    }

    @Override
    public boolean offer(T element) {
        // The bound is checked first. On a refusal super.offer is skipped and false is returned.
        // ConcurrentLinkedQueue.add delegates to offer, so add goes through this check too.
        return bounds.permits(1) && super.offer(element);
    }

    public int elementCount() {
        return size();
    }
}

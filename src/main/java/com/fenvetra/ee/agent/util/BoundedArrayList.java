/*
 * An ArrayList whose adding methods first ask a Bounds object, built through BoundedBuilder,
 * whether the requested number of elements may be added. When the Bounds refuses, the call has no
 * effect; it returns false, and the indexed add returns nothing. Every constructor registers the
 * list itself as the builder's listener and differs only in the settings it passes. setMaxSize,
 * setPolicy and setEnforced forward to the same Bounds. Methods not overridden here, such as set,
 * removal and iteration, behave as in ArrayList.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.util.collections.bounded.BoundedMapFactory;
import com.fenvetra.ee.util.collections.bounded.BoundedStructure;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.ArrayList;
import java.util.Collection;

public class BoundedArrayList<E> extends ArrayList<E> implements BoundedStructure {
    private static final long serialVersionUID = 1L;
    /**
     * Created once per list in the constructor and shared by every bounded add and the
     * configuration setters.
     */
    private final Bounds bounds;

    public BoundedArrayList(final int initialCapacity, final int capacity) {
        super(initialCapacity);
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).build();
    }

    public BoundedArrayList(final int capacity, final BoundsPolicy policy) {
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withPolicy(policy).build();
    }

    public BoundedArrayList(final int initialCapacity, final int capacity, final BoundsPolicy policy, final String name, final String category) {
        super(initialCapacity);
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withPolicy(policy).withName(name).withCategory(category).build();
    }

    public BoundedArrayList(final int capacity, final BoundsPolicy policy, final String name, final String category) {
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withPolicy(policy).withName(name).withCategory(category).build();
    }

    /**
     * Takes the transaction monitor from the JavaAgentBootExtension singleton, so that extension
     * must be available when this constructor runs.
     */
    public BoundedArrayList(final int capacity, final String name, final String category) {
        this(capacity, name, category, JavaAgentBootExtension.getInstance().getTransactionMonitor());
    }

    public BoundedArrayList(final int capacity, final String name, final String category, final TransactionContext tc) {
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withName(name).withCategory(category).withTransactionMonitor(tc).build();
    }

    public BoundedArrayList(final int initialCapacity, final int capacity, final String name, final String category) {
        super(initialCapacity);
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withName(name).withCategory(category).build();
    }

    public void setCapacity(final int newCapacity) {
    }

    @Override
    public boolean add(final E e) {
        boolean result = false;
        // Each single-element add asks for one slot; the element is added only if permits(1) is
        // true.
        if (this.bounds.permits(1)) {
            result = super.add(e);
        }
        return result;
    }

    @Override
    public void add(final int index, final E element) {
        if (this.bounds.permits(1)) {
            super.add(index, element);
        }
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends E> c) {
        boolean result = false;
        // All or nothing: a five-element collection asks for permits(5), and if that is refused,
        // none of the five are inserted and false is returned.
        if (this.bounds.permits(c.size())) {
            result = super.addAll(index, c);
        }
        return result;
    }

    @Override
    public boolean addAll(final Collection<? extends E> c) {
        boolean result = false;
        if (this.bounds.permits(c.size())) {
            result = super.addAll(c);
        }
        return result;
    }

    /**
     * Reports the ArrayList size, so it counts only the elements that passed the bounds check.
     */
    public int elementCount() {
        return this.size();
    }

    public void setMaxSize(final int newSize) {
        this.bounds.setCapacity(newSize);
    }

    public void setPolicy(final BoundsPolicy policy) {
        this.bounds.setPolicy(policy);
    }

    /**
     * Hands out the live Bounds, so changes made through it affect this list.
     */
    public BoundedMapFactory getBounds() {
        return this.bounds;
    }

    public void setEnforced(final boolean b) {
        this.bounds.setEnforced(b);
    }
}

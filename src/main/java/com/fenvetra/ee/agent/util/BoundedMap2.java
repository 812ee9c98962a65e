/*
 * A ConcurrentKeyMap whose inserting methods consult a Bounds object built through BoundedBuilder
 * with the map itself as listener. Replacing the value of a key that is already present skips the
 * check, since it does not add an entry. A new key must pass permits(1), or the call does nothing
 * and returns null. Every constructor, whatever builder settings it chooses, sets the same ratio
 * on the Bounds right after building it. The configuration setters forward to that Bounds.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.collections.bounded.BoundedContainer;
import com.fenvetra.ee.util.collections.bounded.BoundedMapFactory;
import com.fenvetra.ee.util.collections.bounded.BoundedStructure;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyMap;

public class BoundedMap2<K, V> extends ConcurrentKeyMap<K, V> implements BoundedStructure {
    private static final long serialVersionUID = 1L;

    /**
     * Passed to setRatio on the Bounds of every instance.
     */
    private static final float DEFAULT_RATIO = 0.1f;

    /**
     * Built once per map in the constructor and shared by put, putIfAbsent and the setters.
     */
    private final Bounds bounds;

    public BoundedMap2(final int initialCapacity, final int capacity) {
        super(initialCapacity);
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).build();
        this.bounds.setRatio(DEFAULT_RATIO);
    }

    public BoundedMap2(final int capacity, final BoundsPolicy policy) {
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withPolicy(policy).build();
        this.bounds.setRatio(DEFAULT_RATIO);
    }

    public BoundedMap2(final int initialCapacity, final int capacity, final BoundsPolicy policy, final String name, final String category) {
        super(initialCapacity);
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withPolicy(policy).withName(name).withCategory(category).build();
        this.bounds.setRatio(DEFAULT_RATIO);
    }

    public BoundedMap2(final int capacity, final BoundsPolicy policy, final String name, final String category) {
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withPolicy(policy).withName(name).withCategory(category).build();
        this.bounds.setRatio(DEFAULT_RATIO);
    }
    

    /**
     * The one constructor that also wires a size counter from the given container. It takes the
     * transaction monitor from the JavaAgentBootExtension singleton and the configuration from
     * ConfigurationHolder.getDelegate().
     */
    public BoundedMap2(final int capacity, final BoundsPolicy policy, final BoundedContainer container, final String name, final String category) {
        boolean mapFlag = AgentFlags.boundedMapFlag;
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withPolicy(policy).withSizeCounter(container).withName(name).withCategory(category).withTransactionMonitor(JavaAgentBootExtension.getInstance().getTransactionMonitor()).withConfiguration(ConfigurationHolder.getDelegate()).build();
        this.bounds.setRatio(DEFAULT_RATIO);
        if (AgentFlags.toggle) {
            AgentFlags.boundedMapFlag = !mapFlag;
        }
    }


    /**
     * Sets no policy, transaction monitor or configuration, so the builder's own defaults apply.
     */
    public BoundedMap2(final int capacity, final String name, final String category) {
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withName(name).withCategory(category).build();
        this.bounds.setRatio(DEFAULT_RATIO);
    }

    
    public BoundedMap2(final int capacity, final BoundsPolicy policy, final String name, final String category, final TransactionContext tc) {
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withPolicy(policy).withName(name).withCategory(category).withTransactionMonitor(tc).build();
        this.bounds.setRatio(DEFAULT_RATIO);
    }
    
    public BoundedMap2(final int capacity, final BoundsPolicy policy, final String name, final String category, final TransactionContext tc, final AgentConfiguration configuration) {
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withPolicy(policy).withName(name).withCategory(category).withTransactionMonitor(tc).withConfiguration(configuration).build();
        this.bounds.setRatio(DEFAULT_RATIO);
    }

    
    public BoundedMap2(final int capacity, final String name, final String category, final TransactionContext tc) {
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withName(name).withCategory(category).withTransactionMonitor(tc).build();
        this.bounds.setRatio(DEFAULT_RATIO);
    }

    
    public BoundedMap2(final int initialCapacity, final int capacity, final String name, final String category, final TransactionContext tc) {
        super(initialCapacity);
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withName(name).withCategory(category).withTransactionMonitor(tc).build();
        this.bounds.setRatio(DEFAULT_RATIO);
    }
    

    public BoundedMap2(final int initialCapacity, final int capacity, final String name, final String category) {
        super(initialCapacity);
        this.bounds = new BoundedBuilder().withListener(this).withCapacity(capacity).withName(name).withCategory(category).build();
        this.bounds.setRatio(DEFAULT_RATIO);
    }

    public void setCapacity(final int newCapacity) {
    }

    @Override
    public V put(final K key, final V value) {
        V result = null;
        // A non-null get means an overwrite that cannot grow the map, so no permit is requested.
        // For a new key, a refused permit leaves the map unchanged and returns null.
        if (get(key) != null || this.bounds.permits(1)) {
            result = super.put(key, value);
        }
        return result;
    }

    @Override
    public V putIfAbsent(final K key, final V value) {
        V result = null;
        // For a present key, super.putIfAbsent keeps the existing value and returns it. A refused
        // new key also returns null, so a caller cannot tell it from a successful insert.
        if (get(key) != null || this.bounds.permits(1)) {
            result = super.putIfAbsent(key, value);
        }
        return result;
    }


    /**
     * Counts through the inherited entryCount rather than a size method.
     */
    public int elementCount() {
        return entryCount();
    }

    public void setMaxSize(final int newSize) {
        this.bounds.setCapacity(newSize);
    }

    public void setPolicy(final BoundsPolicy policy) {
        this.bounds.setPolicy(policy);
    }

    /**
     * Returns the live Bounds, so changes through it apply to this map.
     */
    public BoundedMapFactory getBounds() {
        return this.bounds;
    }

    public void setEnforced(final boolean b) {
        this.bounds.setEnforced(b);
    }

}

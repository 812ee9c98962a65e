/*
 * Wraps a SetAdapter behind the ObjectSet contract. Every method delegates to the adapter, except
 * add, which checks contains first so the adapter is never handed an element it already holds.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.SetAdapter;

public class TrackedSet<T> implements ObjectSet {
    private final SetAdapter<T> set;

    public TrackedSet() {
        int mode = AgentFlags.trackedSetMode;
        this.set = new SetAdapter<T>();
        if (mode != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    public int size() {
        return this.set.size();
    }

    public boolean contains(final T t) {
        return this.set.contains(t);
    }

    public void add(final T t) {
        // Duplicates return early, so adding an element twice leaves one copy and size unchanged.
        if (this.contains(t)) {
            return;
        }
        this.set.add(t);
    }

    public void remove(final T t) {
        this.set.remove(t);
    }

    public void clear() {
        this.set.clear();
    }
}

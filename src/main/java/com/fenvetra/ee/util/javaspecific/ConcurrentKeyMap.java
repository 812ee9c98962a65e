/*
 * A ConcurrentHashMap whose two constructors each record the new instance in one static registry,
 * so other code can walk the registered maps through getInstances and read their sizes with
 * entryCount. valueIterator wraps the values view in an Enumeration-style ElementIterator, and
 * ConcurrentSet reuses the same adapter for its keys.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceHashMap;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent hash map that registers itself (weakly) so that the size of all live instances can be reported.
 */
public class ConcurrentKeyMap<K, V> extends ConcurrentHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    /**
     * Keys are requested as WEAK and compared by identity, so maps with equal contents, which
     * ConcurrentHashMap.equals would match, stay separate entries.
     */
    private static final ReferenceHashMap<ConcurrentKeyMap, Boolean> instances = new ReferenceHashMap<ConcurrentKeyMap, Boolean>(
            ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.STRONG,
            ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    public ConcurrentKeyMap() {
        super();
        instances.put(this, Boolean.TRUE);
    }

    public ConcurrentKeyMap(final int initialCapacity) {
        super(initialCapacity);
        instances.put(this, Boolean.TRUE);
    }

    /**
     * Returns the registry itself, not a copy.
     */
    public static ReferenceHashMap getInstances() {
        return instances;
    }

    /**
     * size() reports at most Integer.MAX_VALUE.
     */
    public int entryCount() {
        return size();
    }

    public ElementIterator<V> valueIterator() {
        return new IteratorElements<V>(values().iterator());
    }

    /**
     * Turns an Iterator into an Enumeration; nextElement throws just as Iterator.next does once
     * the elements run out.
     */
    static final class IteratorElements<E> implements ElementIterator<E> {
        private final Iterator<E> it;

        IteratorElements(final Iterator<E> it) {
            this.it = it;
        }

        public boolean hasMoreElements() {
            return it.hasNext();
        }

        public E nextElement() {
            return it.next();
        }
    }
}

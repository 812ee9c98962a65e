/*
 * Wraps each key in a strong or weak KeyRef holder and stores it in one ConcurrentHashMap. Each
 * value is stored as itself, as a sentinel for null, or inside a WeakValue. Collected weak keys
 * and values are queued on one shared ReferenceQueue, and purge drains it to delete their entries;
 * size, put, putIfAbsent and remove(key) purge first. Reads leave dead entries in place and skip
 * them through isLive. Lookups wrap the probe key in a temporary StrongKey, which matches a stored
 * holder by its cached hash and by equals or identity of the referents. Null keys are rejected
 * with NullPointerException.
 */
package com.fenvetra.ee.util.collections;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map whose keys and values may be held strongly or weakly. An entry whose weak key or value has been
 * collected disappears from the map. Keys compare by equals(), or by identity with
 * {@link Option#IDENTITY_COMPARISONS}. Null values are allowed.
 */
public class ConcurrentReferenceHashMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

    public enum ReferenceType {
        STRONG, WEAK
    }

    public enum Option {
        IDENTITY_COMPARISONS
    }

    static final ReferenceType DEFAULT_KEY_TYPE = ReferenceType.WEAK;
    static final ReferenceType DEFAULT_VALUE_TYPE = ReferenceType.STRONG;
    /**
     * Stored in place of a null value, because ConcurrentHashMap accepts no null values. It is
     * held statically, so a WeakValue around it is never cleared.
     */
    private static final Object NULL = new Object();

    private final ConcurrentHashMap<Object, Object> map;
    /**
     * Receives each WeakKey and WeakValue this map creates once its referent is collected; only
     * purge and clear drain it.
     */
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    private final ReferenceType keyType;
    private final ReferenceType valueType;
    private final boolean identity;
    private Set<Map.Entry<K, V>> entrySet;

    public ConcurrentReferenceHashMap(final int initialCapacity, final ReferenceType keyType, final ReferenceType valueType,
            final EnumSet<Option> options) {
        this.map = new ConcurrentHashMap<Object, Object>(initialCapacity);
        this.keyType = keyType;
        this.valueType = valueType;
        this.identity = options != null && options.contains(Option.IDENTITY_COMPARISONS);
    }

    /** Gives the number of entries, counting those whose referents were collected but not yet purged. */
    public int estimatedSize() {
        return map.size();
    }

    private interface KeyRef {
        Object key();
    }

    private static final class StrongKey implements KeyRef {
        final Object key;
        /**
         * Cached with the same formula WeakKey uses, so a StrongKey probe and a stored WeakKey for
         * the same key land in the same bucket.
         */
        final int hash;
        final boolean identity;

        StrongKey(final Object key, final boolean identity) {
            this.key = key;
            this.identity = identity;
            this.hash = identity ? System.identityHashCode(key) : key.hashCode();
        }

        public Object key() {
            return key;
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(final Object o) {
            return keyEquals(this, o, identity);
        }
    }

    private static final class WeakKey extends WeakReference<Object> implements KeyRef {
        /**
         * Kept from construction because get() returns null after collection, and purge must still
         * reach this holder's bucket to remove it.
         */
        final int hash;
        final boolean identity;

        WeakKey(final Object key, final boolean identity, final ReferenceQueue<Object> q) {
            super(key, q);
            this.identity = identity;
            this.hash = identity ? System.identityHashCode(key) : key.hashCode();
        }

        public Object key() {
            return get();
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(final Object o) {
            return keyEquals(this, o, identity);
        }
    }

    private static final class WeakValue extends WeakReference<Object> {
        /**
         * The map key this value was stored under, so that purge can remove the entry once the
         * value is collected.
         */
        final Object keyRef;

        WeakValue(final Object value, final Object keyRef, final ReferenceQueue<Object> q) {
            super(value, q);
            this.keyRef = keyRef;
        }
    }

    static boolean keyEquals(final KeyRef self, final Object o, final boolean identity) {
        // Identity is the only way a holder whose key was collected can still match, and purge's
        // map.remove(ref) relies on it.
        if (self == o) {
            return true;
        }
        if (!(o instanceof KeyRef) || o.hashCode() != self.hashCode()) {
            return false;
        }
        final Object a = self.key();
        final Object b = ((KeyRef) o).key();
        // A collected referent matches nothing but its own holder, which was handled above.
        if (a == null || b == null) {
            return false;
        }
        return identity ? a == b : a.equals(b);
    }

    /**
     * Builds a probe holder for reads and removals; it is never stored, so it needs no queue.
     */
    private Object lookupKey(final Object key) {
        if (key == null) {
            throw new NullPointerException();
        }
        return new StrongKey(key, identity);
    }

    private Object newKey(final Object key) {
        if (key == null) {
            throw new NullPointerException();
        }
        // Only a stored key may be weak, and it registers with the queue so that purge sees its
        // collection.
        return keyType == ReferenceType.WEAK ? new WeakKey(key, identity, queue) : new StrongKey(key, identity);
    }

    private Object newValue(final Object value, final Object keyRef) {
        // Example: put(k, null) stores NULL, or a WeakValue around NULL when values are weak;
        // get(k) then returns null while containsKey(k) returns true.
        final Object v = value == null ? NULL : value;
        return valueType == ReferenceType.WEAK ? new WeakValue(v, keyRef, queue) : v;
    }

    /** Unwraps a stored value; returns null for a collected one (callers check {@link #isLive}). */
    @SuppressWarnings("unchecked")
    private V unwrap(final Object stored) {
        Object v = stored;
        if (v instanceof WeakValue) {
            v = ((WeakValue) v).get();
        }
        return v == NULL ? null : (V) v;
    }

    /**
     * Null means there is no entry, and a cleared WeakValue means the entry is dead; callers treat
     * both as absent.
     */
    private static boolean isLive(final Object stored) {
        return stored != null && (!(stored instanceof WeakValue) || ((WeakValue) stored).get() != null);
    }

    /** Removes the entries whose keys or values were collected. */
    public void purge() {
        Reference<?> ref;
        while ((ref = queue.poll()) != null) {
            if (ref instanceof WeakValue) {
                // Removes only if the entry still holds this very WeakValue, so a newer value put
                // under the same key survives. A WeakKey below is removed by identity through
                // keyEquals.
                map.remove(((WeakValue) ref).keyRef, ref);
            } else {
                map.remove(ref);
            }
        }
    }

    public int size() {
        // Purges first, so entries with collected referents are not counted.
        purge();
        return map.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean containsKey(final Object key) {
        // Unlike size and put, reads don't purge; they skip a dead value instead.
        return isLive(map.get(lookupKey(key)));
    }

    public V get(final Object key) {
        final Object stored = map.get(lookupKey(key));
        return isLive(stored) ? unwrap(stored) : null;
    }

    public V put(final K key, final V value) {
        purge();
        final Object k = newKey(key);
        final Object old = map.put(k, newValue(value, k));
        return isLive(old) ? unwrap(old) : null;
    }

    public V putIfAbsent(final K key, final V value) {
        purge();
        final Object k = newKey(key);
        final Object v = newValue(value, k);
        // Loops because a dead entry must be swapped out atomically: if another thread changes it
        // between putIfAbsent and replace, the replace fails and the steps repeat.
        while (true) {
            final Object old = map.putIfAbsent(k, v);
            if (old == null) {
                return null;
            }
            if (isLive(old)) {
                return unwrap(old);
            }
            // An entry whose value was collected counts as absent, so the dead value is
            // overwritten and null is returned.
            if (map.replace(k, old, v)) {
                return null;
            }
        }
    }

    public V remove(final Object key) {
        purge();
        final Object old = map.remove(lookupKey(key));
        return isLive(old) ? unwrap(old) : null;
    }

    public boolean remove(final Object key, final Object value) {
        final Object lk = lookupKey(key);
        final Object old = map.get(lk);
        // eq lets a null argument match a stored null value, and the removal succeeds only if the
        // stored object is unchanged since it was read.
        if (isLive(old) && eq(unwrap(old), value)) {
            return map.remove(lk, old);
        }
        return false;
    }

    public boolean replace(final K key, final V oldValue, final V newValue) {
        final Object lk = lookupKey(key);
        final Object old = map.get(lk);
        if (isLive(old) && eq(unwrap(old), oldValue)) {
            final Object k = newKey(key);
            // Conditional on the same stored object, so a concurrent put between the read and this
            // swap makes the method return false.
            return map.replace(lk, old, newValue(newValue, k));
        }
        return false;
    }

    public V replace(final K key, final V value) {
        final Object lk = lookupKey(key);
        final Object old = map.get(lk);
        // Returns the old value only when the entry was live and unchanged at the moment of the
        // swap; otherwise it returns null.
        if (isLive(old) && map.replace(lk, old, newValue(value, newKey(key)))) {
            return unwrap(old);
        }
        return null;
    }

    private static boolean eq(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public void clear() {
        map.clear();
        // Discards queued references, whose entries are already gone from the map.
        while (queue.poll() != null) {
            // drop stale references
        }
    }

    public Set<Map.Entry<K, V>> entrySet() {
        if (entrySet == null) {
            // Created on first use; its size goes through the outer size(), which purges.
            entrySet = new AbstractSet<Map.Entry<K, V>>() {
                public Iterator<Map.Entry<K, V>> iterator() {
                    return new EntryIterator();
                }

                public int size() {
                    return ConcurrentReferenceHashMap.this.size();
                }
            };
        }
        return entrySet;
    }

    private final class EntryIterator implements Iterator<Map.Entry<K, V>> {
        private final Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
        private Map.Entry<K, V> next;
        private K lastKey;

        @SuppressWarnings("unchecked")
        public boolean hasNext() {
            // Advances until an entry has both a live key and a live value, and caches it in next
            // so that repeated hasNext calls skip nothing.
            while (next == null && it.hasNext()) {
                final Map.Entry<Object, Object> e = it.next();
                final Object k = ((KeyRef) e.getKey()).key();
                if (k != null && isLive(e.getValue())) {
                    // A snapshot entry whose value is read once; setValue writes through to the
                    // map with put.
                    next = new SimpleEntry<K, V>((K) k, unwrap(e.getValue())) {
                        private static final long serialVersionUID = 1L;

                        public V setValue(final V value) {
                            put(getKey(), value);
                            return super.setValue(value);
                        }
                    };
                }
            }
            return next != null;
        }

        public Map.Entry<K, V> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            final Map.Entry<K, V> e = next;
            next = null;
            // Remembered for remove(). The key is held strongly here, so it can't be collected in
            // between.
            lastKey = e.getKey();
            return e;
        }

        public void remove() {
            // lastKey is cleared after each removal, so a second remove() without a next() throws,
            // as the Iterator contract requires.
            if (lastKey == null) {
                throw new IllegalStateException();
            }
            ConcurrentReferenceHashMap.this.remove(lastKey);
            lastKey = null;
        }
    }
}

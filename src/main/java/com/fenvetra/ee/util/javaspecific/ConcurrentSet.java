/*
 * A Set whose elements are the keys of a ConcurrentHashMap, each mapped to TRUE. AbstractSet
 * builds its bulk operations on add, contains, remove, size and iterator. The Element-named
 * methods delegate to those, and elementIterator reuses ConcurrentKeyMap's adapter.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/** A thread-safe set backed by a concurrent hash map. */
public class ConcurrentSet<E> extends AbstractSet<E> {
    private final ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<E, Boolean>();

    public boolean add(final E e) {
        // putIfAbsent returns null only when the key was absent, so a duplicate add returns false;
        // a null element throws NullPointerException.
        return map.putIfAbsent(e, Boolean.TRUE) == null;
    }

    public boolean contains(final Object o) {
        return map.containsKey(o);
    }

    public boolean remove(final Object o) {
        return map.remove(o) != null;
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public Iterator<E> iterator() {
        // The key view's iterator is weakly consistent, and its remove deletes from the map.
        return map.keySet().iterator();
    }

    public boolean addElement(final E e) {
        return add(e);
    }

    public boolean containsElement(final E e) {
        return contains(e);
    }

    public boolean removeElement(final E e) {
        return remove(e);
    }

    public ElementIterator<E> elementIterator() {
        return new ConcurrentKeyMap.IteratorElements<E>(iterator());
    }
}

/*
 * Static helpers over arrays, collections and maps, mostly thin delegations. Text forms go to
 * CollectionFormatter, empty collections to EmptyCollections and array hashing to CollectionUtils.
 * Some helpers accept null arrays, maps or collections and others don't.
 */
package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.agent.util.EmptyCollections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Static helpers over arrays, collections and maps. */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static <T> List<T> asList(final T[] array) {
        // A null array gives a new empty ArrayList; otherwise Arrays.asList returns a fixed-size
        // view that writes through to the array.
        return array == null ? new ArrayList<T>(0) : Arrays.asList(array);
    }

    public static <K, V> Map<K, V> emptyMap() {
        return EmptyCollections.emptyMap();
    }

    public static <T> List<T> emptyList() {
        return EmptyCollections.emptyList();
    }

    public static <T> Set<T> emptySet() {
        return EmptyCollections.emptySet();
    }

    public static <T> T[] toArray(final Collection<? extends T> c, final T[] array) {
        // Follows Collection.toArray: the given array is filled if it is large enough, and
        // otherwise a new array of its runtime type is returned.
        return c.toArray(array);
    }

    public static <T> T removeAt(final List<T> list, final int index) {
        // Removes by position, because the int parameter selects List.remove(int).
        return list.remove(index);
    }

    /** A new mutable set holding the given elements. */
    public static <T> Set<T> newSet(final T[] elements) {
        // Duplicates collapse; e.g. {"a", "a", "b"} gives a set of two.
        final Set<T> set = new HashSet<T>();
        if (elements != null) {
            Collections.addAll(set, elements);
        }
        return set;
    }

    public static <T> Set<T> toSet(final T[] elements) {
        return newSet(elements);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void sort(final List list) {
        // Raw so that any list can be passed; the elements must be mutually Comparable, or
        // Collections.sort throws ClassCastException.
        Collections.sort(list);
    }

    public static String arrayToString(final Object[] array) {
        return CollectionFormatter.arrayToString(array);
    }

    public static <T> int arrayHashCode(final T[] array) {
        return CollectionUtils.arrayHashCode(array);
    }

    public static boolean arrayEquals(final Object[] a, final Object[] b) {
        // Shallow: nested arrays compare by identity, unlike CollectionEquality.areEqual.
        return Arrays.equals(a, b);
    }

    public static int mapHashCode(final Map<?, ?> map) {
        // A null map hashes to 0, the same as an empty map.
        return map == null ? 0 : map.hashCode();
    }

    public static int collectionHashCode(final Collection<?> c) {
        return c == null ? 0 : c.hashCode();
    }

    public static int hashCollection(final Collection<?> c) {
        return collectionHashCode(c);
    }

    public static String mapToString(final Map<?, ?> map) {
        return CollectionFormatter.mapToString(map);
    }

    public static String collectionToString(final Collection<?> c) {
        return CollectionFormatter.collectionToString(c);
    }

    public static String describe(final Collection<?> c) {
        return CollectionFormatter.collectionToString(c);
    }
}

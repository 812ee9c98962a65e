/*
 * Renders a value as text, recursing into array elements, collection elements, and map keys and
 * values, so nested containers print by content. format picks the rendering, and each toString
 * helper calls back into format for its parts. A null value prints as "null" at any depth.
 */
package com.fenvetra.ee.util.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/** Text forms of arrays, collections and maps, element by element. */
public final class CollectionFormatter {

    private CollectionFormatter() {
    }

    public static String format(final Object o) {
        if (o == null) {
            return "null";
        }
        if (o.getClass().isArray()) {
            return arrayToString(o);
        }
        // Maps are tested before collections, which matters only for a class that implements both.
        if (o instanceof Map) {
            return mapToString((Map<?, ?>) o);
        }
        if (isCollection(o)) {
            return collectionToString(o);
        }
        return String.valueOf(o);
    }

    public static boolean isCollection(final Object o) {
        return o instanceof Collection;
    }

    public static String arrayToString(final Object array) {
        if (array == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder("[");
        // Array reflection reads primitive and reference arrays alike; e.g. new int[] {1, 2} gives
        // "[1, 2]". A non-array argument makes Array.getLength throw IllegalArgumentException.
        final int n = Array.getLength(array);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(format(Array.get(array, i)));
        }
        return sb.append(']').toString();
    }

    public static String collectionToString(final Object collection) {
        if (collection == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder("[");
        // The separator follows every element but the last; e.g. a list of "a" and null gives "[a,
        // null]".
        for (Iterator<?> it = ((Collection<?>) collection).iterator(); it.hasNext();) {
            sb.append(format(it.next()));
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append(']').toString();
    }

    public static String mapToString(final Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder("{");
        // Entries appear in the map's iteration order; e.g. a map from "k" to an int array {1, 2}
        // gives "{k=[1, 2]}".
        for (Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<?, ?> e = it.next();
            sb.append(format(e.getKey())).append('=').append(format(e.getValue()));
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append('}').toString();
    }
}

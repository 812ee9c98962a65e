/*
 * A LinkedList that also declares the ListDeque interface.
 */
package com.fenvetra.ee.util.collections;

import java.util.LinkedList;

public class LinkedListDeque<E> extends LinkedList<E> implements ListDeque<E> {
    private static final long serialVersionUID = 1L;
}

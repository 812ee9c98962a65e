/*
 * A List that also acts as a Queue and adds operations at both ends.
 */
package com.fenvetra.ee.util.collections;

import java.util.List;
import java.util.Queue;

public interface ListDeque<E> extends List<E>, Queue<E> {

	void addFirst(E e);

	E removeLast();

	E getLast();
}

/*
 * An Enumeration under the agent's own name, adding no methods.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.Enumeration;

public interface ElementIterator<E> extends Enumeration<E> {
}

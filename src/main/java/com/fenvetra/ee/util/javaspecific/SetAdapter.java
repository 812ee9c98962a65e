/*
 * ConcurrentSet under another name; it adds and overrides nothing.
 */
package com.fenvetra.ee.util.javaspecific;

public class SetAdapter<T> extends ConcurrentSet<T> {
}

package com.fenvetra.ee.util.reflect;

/** A type as a key of the metric registry. */
public interface ReflectedType {
}

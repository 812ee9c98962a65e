package com.fenvetra.ee.agent.util.reflect;

/**
 * Names of ReflectionUtil's lookups.
 */
public class ReflectionUtility {

    /** Which annotations of a class a lookup reads. */
    public enum AnnotationType {
        ALL_ANNOTATIONS,
        DECLARED_ANNOTATIONS
    }
}

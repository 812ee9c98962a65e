/*
 * Shared empty and one-element parameter type arrays, plus an empty argument array, for reflective
 * lookups and calls.
 */
package com.fenvetra.ee.agent.util.reflect;

/**
 * Constants shared by ReflectionUtil and its callers.
 */
public class ReflectionSupport {

    /**
     * These arrays are shared by all callers, so none may write into them.
     */
    public static final Class[] NO_PARAM_TYPES = new Class[0];
    public static final Object[] NO_ARGS = new Object[0];
    public static final Class[] intParamTypes = new Class[]{int.class};
    public static final Class[] THREAD_PARAMETER_TYPES = new Class[]{Thread.class};
    public static final Class[] THREAD_LOCAL_PARAMETER_TYPES = new Class[]{ThreadLocal.class};
}

package com.fenvetra.ee.util.reflect;

import java.lang.reflect.Array;

/** Small reflection helpers of the util part. */
public class ReflectionUtil {

    protected ReflectionUtil() {
    }

    public static boolean isArrayType(final Class<?> type) {
        return type != null && type.isArray();
    }

    public static String getClassName(final Class<?> type) {
        return type == null ? null : type.getName();
    }

    /** A new array of the given length whose component type is the class of the given object (Object if null). */
    public static Object newArray(final Object prototype, final int length) {
        return Array.newInstance(prototype == null ? Object.class : prototype.getClass(), length);
    }

    /** The type as written in source, e.g. {@code java.lang.String[]}. */
    public static String describe(final Class<?> type) {
        if (type == null) {
            return String.valueOf((Object) null);
        }
        if (type.isArray()) {
            return describe(type.getComponentType()) + "[]";
        }
        return type.getName();
    }
}

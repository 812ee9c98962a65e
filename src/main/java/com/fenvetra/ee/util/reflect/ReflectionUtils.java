package com.fenvetra.ee.util.reflect;

/** The helpers of {@link ReflectionUtil} under the name some callers use. */
public final class ReflectionUtils extends ReflectionUtil {
    private ReflectionUtils() {
    }
}

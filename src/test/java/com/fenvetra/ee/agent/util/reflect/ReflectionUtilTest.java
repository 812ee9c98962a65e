/*
 * Checks ReflectionUtil's path evaluation, static and instance invocation, and annotation lookup
 * on small nested classes. A path is a chain of dotted field names, with ".[n]" for an array index
 * and "name()" for a no-argument call, read through private fields.
 */
package com.fenvetra.ee.agent.util.reflect;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReflectionUtilTest {

    static class Inner {
        /**
         * Two elements, so index 1 gives 5 and index 7 is out of range.
         */
        private final int[] values = {4, 5};
        private final String[] names = {"x", "y"};

        String label() {
            return "inner";
        }
    }

    static class Outer {
        private final Inner b = new Inner();
    }

    @Deprecated
    static class Marked {
    }

    static class MarkedBelow extends Marked {
    }

    static String factory() {
        return "made";
    }

    @Test
    void readsAFieldPathWithAnArrayIndex() throws Exception {
        Outer a = new Outer();
        // Reads b, then b.values, then element 1, which is 5.
        assertEquals(5, ReflectionUtil.evaluatePath(a, "b.values.[1]"));
        assertEquals("x", ReflectionUtil.evaluatePath(a, "b.names.[0]"));
        assertEquals("inner", ReflectionUtil.evaluatePath(a, "b.label()"));
        assertEquals("x", ReflectionUtil.getPathValueQuiet(a, "b.names.[0]"));
    }

    @Test
    void aPathThatLeadsNowhereGivesNull() throws Exception {
        Outer a = new Outer();
        // An unknown field, an out-of-range index and a null root each give null rather than an
        // exception.
        assertNull(ReflectionUtil.evaluatePath(a, "b.missing"));
        assertNull(ReflectionUtil.evaluatePath(a, "b.values.[7]"));
        assertNull(ReflectionUtil.evaluatePath(null, "b"));
    }

    @Test
    void invokesStaticMethodsAndReportsMissingOnes() throws Exception {
        // A null target calls the static factory method; an unknown name throws
        // ReflectionException in both the static and the instance form.
        assertEquals("made", ReflectionUtil.invokeMethod(ReflectionUtilTest.class, null, "factory"));
        assertThrows(ReflectionException.class,
                () -> ReflectionUtil.invokeMethod(ReflectionUtilTest.class, null, "absent"));
        assertThrows(ReflectionException.class,
                () -> ReflectionUtil.invokeNoArgs(new Outer(), "absent"));
    }

    @Test
    void annotationsAreFoundOnSuperclassesAndAnInterfaceEndsTheSearch() {
        // Deprecated is not an inherited annotation, so finding it on MarkedBelow means the lookup
        // goes up to Marked itself; Runnable does not carry it.
        assertTrue(ReflectionUtil.hasAnnotationNamed(MarkedBelow.class, Deprecated.class.getName()));
        assertFalse(ReflectionUtil.hasAnnotationNamed(Runnable.class, Deprecated.class.getName()));
    }
}

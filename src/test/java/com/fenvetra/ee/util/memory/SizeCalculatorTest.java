/*
 * Tests for the heap-size calculators. The size helper sets a calculator's root field and then
 * calls computeSize. The aligned calculator is expected to add header, field and array sizes,
 * round objects to 8 bytes and count each reachable object once even in a cycle. The graph
 * calculator is expected to ask Instrumentation once per reachable object, and the null calculator
 * to report 0.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.StreamLogger;
import org.junit.jupiter.api.Test;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.*;

class SizeCalculatorTest {

    /**
     * One int (4 bytes) and two references, which matches the 4 + 2 * referenceSize term in the
     * expected node size.
     */
    static class Node {
        int value;
        Node next;
        Object payload;
    }

    private static long size(final SizeCalculator calculator, final Object root) {
        calculator.root = root;
        return calculator.computeSize();
    }

    @Test
    void alignedCalculatorSumsFieldsOfTheGraphOnce() {
        final ObjectLayout layout = new ObjectLayout();
        // For example, a 12-byte header with 4-byte references gives 12 + 4 + 8 = 24, already
        // aligned, while 16 and 8 give 36, which align rounds up to 40.
        final long node = align(layout.headerSize() + 4 + 2 * layout.referenceSize());
        final Node a = new Node();
        final Node b = new Node();
        a.next = b;
        b.next = a; // a cycle is measured once
        b.payload = new int[3];

        final long total = size(new AlignedSizeCalculator(null, new StreamLogger("test")), a);

        // The cycle's two nodes are counted once each. The int[3] is expected as a 16-byte header
        // plus 3 * 4 bytes of data, 28 bytes with no rounding.
        assertEquals(2 * node + 16 + 3 * 4, total);
        assertEquals(0, (2 * node) % 8);
    }

    @Test
    void alignedCalculatorFollowsObjectArrays() {
        final ObjectLayout layout = new ObjectLayout();
        final long node = align(layout.headerSize() + 4 + 2 * layout.referenceSize());
        final Node shared = new Node();
        final Object[] array = {shared, shared, null};

        final long total = size(new AlignedSizeCalculator(null, new StreamLogger("test")), array);

        // The null slot still costs a reference, and the node held in two slots is counted once.
        assertEquals(16 + 3 * layout.referenceSize() + node, total);
    }

    @Test
    void graphCalculatorAsksInstrumentationForEachReachableObject() {
        // The proxy answers every call with 16 and fails the test if any method other than
        // getObjectSize is called.
        final Instrumentation sixteenEach = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> {
                    assertEquals("getObjectSize", method.getName());
                    return 16L;
                });
        final Node a = new Node();
        final Node b = new Node();
        a.next = b;
        b.next = a;
        a.payload = new Node[] {b, new Node()};

        // Reachable objects are a, b, the Node[] and the new Node: 4 * 16 = 64. b is reached three
        // ways but is counted once.
        assertEquals(4 * 16, size(new GraphSizeCalculator(sixteenEach, new StreamLogger("test")), a));
        assertEquals(0, size(new NullSizeCalculator(sixteenEach, new StreamLogger("test")), a));
    }

    private static long align(final long bytes) {
        // Rounds up to a multiple of 8: 36 gives (36 + 7) / 8 = 5, then 5 * 8 = 40, and 40 stays
        // 40.
        return (bytes + 7) / 8 * 8;
    }
}

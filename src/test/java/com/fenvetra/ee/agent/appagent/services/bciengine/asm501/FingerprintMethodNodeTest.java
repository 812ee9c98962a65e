package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import com.fenvetra.ee.agent.appagent.services.bciengine.MethodCandidate;

/**
 * Tests that FingerprintMethodNode computes checksums for each method and an inlinable flag while
 * a class is being read. The helper replays a compiled class through a ClassVisitor that wraps
 * each method in a FingerprintMethodNode chained to a counting visitor. It returns the nodes by
 * method name as MethodCandidates. One test compares checksums of identical and changed bodies,
 * and the other checks that loops, calls and synchronized methods are not inlinable while a method
 * with only a branch is.
 */
class FingerprintMethodNodeTest {

    static class First {
        int m(int x) {
            return x * 2 + 1;
        }
    }

    static class Second {
        int m(int x) {
            return x * 2 + 1;
        }
    }

    /**
     * Only a constant differs from First, so the descriptor stays "(I)I" while the body changes.
     */
    static class Changed {
        int m(int x) {
            return x * 3 + 1;
        }
    }

    /**
     * Each method adds one feature: plain has a conditional but no backward jump, no call and no
     * synchronized flag.
     */
    static class Shapes {
        int loop(int x) {
            while (x > 0) {
                x--;
            }
            return x;
        }

        int calls(int x) {
            return Math.abs(x);
        }

        synchronized int locked(int x) {
            return x;
        }

        int plain(int x) {
            return x > 0 ? x : -x;
        }
    }


    /** Reads the class through FingerprintMethodNodes and returns them by method name. */
    static Map<String, MethodCandidate> fingerprints(Class<?> c, int readFlags) throws IOException {
        // Keys are method names, so an overload would overwrite an earlier one; the sample classes
        // have none. The constructor "<init>" gets an entry too.
        final Map<String, MethodCandidate> byName = new HashMap<String, MethodCandidate>();
        // A one-element array lets the anonymous visitor increment a counter captured from this
        // method.
        final int[] passedOn = new int[1];
        new ClassReader(BciEngineServiceTest.classFile(c)).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
                MethodVisitor next = new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitEnd() {
                        passedOn[0]++;
                    }
                };
                // next receives the method after fingerprinting, and the candidate callback does
                // nothing here, so results are read from the node itself.
                FingerprintMethodNode node = new FingerprintMethodNode(next, candidate -> { }, access, name, desc, sig,
                        exceptions, null);
                // The same object is stored as the MethodCandidate and returned to the reader as
                // the MethodVisitor.
                byName.put(name, node);
                return node;
            }
        }, readFlags);
        // Every method, the constructor included, must reach visitEnd on next. Equal counts show
        // that the node forwards the end of every method it sees.
        assertEquals(byName.size(), passedOn[0], "every method is passed on at its end");
        return byName;
    }

    @Test
    void equalBodiesGiveEqualFingerprintsAndAChangedBodyAnother() throws IOException {
        MethodCandidate first = fingerprints(First.class, 0).get("m");
        MethodCandidate second = fingerprints(Second.class, 0).get("m");
        MethodCandidate changed = fingerprints(Changed.class, 0).get("m");

        // First and Second live in different classes but have the same bytecode, so equal
        // checksums show the body checksum does not take in the owning class's name.
        assertEquals(first.getBodyChecksum(), second.getBodyChecksum());
        // The same descriptor gives the same descriptor checksum even though the bodies differ.
        assertEquals(first.getDescChecksum(), changed.getDescChecksum());
        assertNotEquals(first.getBodyChecksum(), changed.getBodyChecksum());
    }

    @Test
    void loopsCallsAndSynchronizedMethodsAreNotInlinable() throws IOException {
        // These flags drop line numbers, local variable tables and stack map frames before they
        // reach the nodes.
        Map<String, MethodCandidate> shapes = fingerprints(Shapes.class, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        assertFalse(shapes.get("loop").isInlinable());
        assertFalse(shapes.get("calls").isInlinable());
        assertFalse(shapes.get("locked").isInlinable());
        assertTrue(shapes.get("plain").isInlinable());
    }
}
